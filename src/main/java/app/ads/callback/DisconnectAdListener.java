/*
 * Handles the Facebook native ad on the disconnect report screen. When the ad loads, it inflates a
 * native layout into the activity's container, fills it with the ad's text and media, and
 * registers the title and call-to-action for clicks. On error it hides the container and requests
 * a Google native ad instead. The listener reads and assigns the activity's public fields
 * (nativeAdContainer, facebookNativeAd, contentLayout) directly, so facebookNativeAd must be set
 * on the activity before the load callback arrives. Loaded fallback ads go to
 * activity.showNativeAd, and a failed fallback goes to DisconnectBannerListener.
 */
package app.ads.callback;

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
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.activity.DisconnectReportAcivity;
import com.garvira.skappmaster.fastvpn.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;

public class DisconnectAdListener implements NativeAdListener {

    public final DisconnectReportAcivity activity;

    public DisconnectAdListener(DisconnectReportAcivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e("kkk...", "...............onAdLoaded........onAdLoaded.....................");
        activity.nativeAdContainer.setVisibility(View.VISIBLE);
        // The container is already visible at this point, so a callback for a different ad, or one
        // arriving while no ad is set, leaves it shown but unfilled.
        if (activity.facebookNativeAd == null || activity.facebookNativeAd != ad) return;

        // Detaches views from any earlier registration before the ad is bound to the newly
        // inflated layout.
        activity.facebookNativeAd.unregisterView();
        // Inflated with the container as parent for layout params but attachToRoot false, so the
        // addView on the next line does the attaching.
        activity.contentLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.ads_native_fb, activity.nativeAdContainer, false);
        activity.nativeAdContainer.addView(activity.contentLayout);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = (LinearLayout) activity.contentLayout.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(activity, activity.facebookNativeAd, activity.nativeAdContainer);
        // Clearing first leaves exactly one options view in the choices container.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) activity. contentLayout.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) activity. contentLayout.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView)  activity. contentLayout.findViewById(R.id.native_ad_media);

        ViewGroup.LayoutParams params = nativeAdMedia.getLayoutParams();
        // The media height is one fifth of SplashActivity.screenHeight using integer division; a
        // 1920-pixel screen gives 384 pixels and a 1000-pixel screen gives 200.
        params.height = (SplashActivity.screenHeight/5);
        params.width = (ViewGroup.LayoutParams.MATCH_PARENT);
        nativeAdMedia.setLayoutParams(params);

        TextView nativeAdSocialContext = (TextView)  activity. contentLayout.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView)  activity. contentLayout.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView)  activity. contentLayout.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button)  activity. contentLayout.findViewById(R.id.native_ad_call_to_action);

        nativeAdTitle.setText(activity.facebookNativeAd. getAdvertiserName());
        nativeAdBody.setText(activity.facebookNativeAd.getAdBodyText());

        nativeAdSocialContext.setText(activity.facebookNativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(activity.facebookNativeAd. hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(activity.facebookNativeAd. getAdCallToAction());
        sponsoredLabel.setText(activity.facebookNativeAd. getSponsoredTranslation());
        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Binds the whole layout with its media and icon views, but only the title and button in
        // clickableViews respond to taps.
        activity. facebookNativeAd.registerViewForInteraction(activity.contentLayout, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Hides the Facebook container, then falls back to a Google native ad whose unit id comes
        // from the GOOGLE_NATIVE string resource.
        activity.nativeAdContainer.setVisibility(View.GONE);

        AdLoader.Builder builder = new AdLoader.Builder(activity, activity.getResources().getString(R.string.GOOGLE_NATIVE));
        // Each unified native ad that loads is handed to the activity's showNativeAd.
        builder.forUnifiedNativeAd(activity::showNativeAd);
        // If this fallback also fails, DisconnectBannerListener hides bigAdContainer and
        // adPlaceholder.
        AdLoader adLoader = builder.withAdListener(new DisconnectBannerListener(activity)).build();
        adLoader.loadAd(new AdRequest.Builder().build());
        Log.e("kkk...", "...............onError........onError.....................");
    }

    /**
     * Click, impression and media download events need no handling on this screen.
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
