/*
 * Renders the Facebook native ad of a VpnStatusView and falls back to a Google native ad when it
 * errors. onError hides the Facebook layout and starts an AdLoader; a loaded ad goes to
 * showGoogleAd, and a failure goes to AdFailureListener, which hides the remaining ad views.
 * onAdLoaded shows the Facebook layout. If the loaded ad is still the view's fbNativeAd, it
 * inflates the native layout, fills it from the ad's metadata and registers the ad for
 * interaction. The view's activity and fbNativeAd fields are read here, so they must be set by the
 * time these callbacks run.
 */
package app.vpn.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.activity.SplashActivity;
import com.garvira.skappmaster.fastvpn.view.VpnStatusView;

import java.util.ArrayList;
import java.util.List;

public class VpnAdListener implements NativeAdListener {
    public final VpnStatusView statusView;

    public VpnAdListener(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        statusView.fbAdLayout.setVisibility(View.GONE);
        // The ad unit id comes from the GOOGLE_NATIVE string resource, and the view's activity
        // serves as the loader's context.
        AdLoader.Builder builder = new AdLoader.Builder(statusView.activity, statusView.getResources().getString(R.string.GOOGLE_NATIVE));
        builder.forUnifiedNativeAd((nativeAd -> statusView.showGoogleAd(nativeAd)));
        // If the Google fallback also fails, AdFailureListener hides the temp container and
        // placeholder, so with both networks failing no ad space stays on screen.
        AdLoader adLoader = builder.withAdListener(new AdFailureListener(statusView)).build();
        AdRequest adRequest = new AdRequest.Builder().build();
        adLoader.loadAd(adRequest);
        Log.e("kkk...", "...............onError........onError.....................");
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e("kkk...", "...............onAdLoaded........onAdLoaded.....................");
        // Visibility is set before the identity check, so the layout is shown even when the method
        // returns early below.
        statusView.fbAdLayout.setVisibility(View.VISIBLE);
        // Skips stale callbacks. If the view has since replaced or cleared fbNativeAd, the ad
        // passed in is not the one to render.
        if (statusView.fbNativeAd == null || statusView.fbNativeAd != ad) {
            return;
        }
        // Unregister last ad
        statusView.fbNativeAd.unregisterView();

        // Add the Ad view into the ad container.
        LayoutInflater inflater = LayoutInflater.from(statusView.activity);
        // Inflate the Ad view.
        statusView.adContainer = (LinearLayout) inflater
                .inflate(R.layout.ads_native_fb, statusView.fbAdLayout, false);
        // Inflating with attachToRoot false takes layout params from fbAdLayout without attaching
        // the view; addView then attaches it, so each successful load adds one container.
        statusView.fbAdLayout.addView(statusView.adContainer);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = statusView.adContainer.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(statusView.activity, statusView.fbNativeAd, statusView.fbAdLayout);
        // Clears whatever the inflated layout put in the choices container before the options view
        // is inserted at index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = statusView.adContainer.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = statusView.adContainer.findViewById(R.id.native_ad_title);
        com.facebook.ads.MediaView nativeAdMedia = statusView.adContainer.findViewById(R.id.native_ad_media);
        ViewGroup.LayoutParams lp = nativeAdMedia.getLayoutParams();
        // Media height is a fifth of the screen height, e.g. 1920 px gives 384 px.
        lp.height = SplashActivity.screenHeight / 5;
        // The width always fills the parent, whatever the inflated layout declared.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        nativeAdMedia.setLayoutParams(lp);
        TextView nativeAdSocialContext = statusView.adContainer.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = statusView.adContainer.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = statusView.adContainer.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = statusView.adContainer.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(statusView.fbNativeAd.getAdvertiserName());
        nativeAdBody.setText(statusView.fbNativeAd.getAdBodyText());
        nativeAdSocialContext.setText(statusView.fbNativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(statusView.fbNativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(statusView.fbNativeAd.getAdCallToAction());
        sponsoredLabel.setText(statusView.fbNativeAd.getSponsoredTranslation());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action button are passed as clickable views, so taps on
        // the body or social context text do nothing.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Binds the container, media view and icon to this ad. This pairs with the earlier
        // unregisterView call, which drops the bindings from the ad's previous registration.
        statusView.fbNativeAd.registerViewForInteraction(statusView.adContainer, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Clicks, impressions and media downloads need no handling here, so these three callbacks have
     * empty bodies.
     */
    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onMediaDownloaded(Ad ad) {

    }
}
