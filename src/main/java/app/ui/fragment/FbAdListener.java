/*
 * Handles the Facebook native banner requested by the server list fragment and writes straight
 * into the fragment's public ad fields. On load it reveals the ad container and hides the loading
 * view. If the loaded ad is the fragment's current bannerAd, it inflates the small banner layout,
 * fills its text, ad-choices and icon views, and registers them for clicks. On error it hides the
 * Facebook container and falls back to a Google unified native ad, whose result and failure go to
 * GoogleAdLoadedListener and GoogleAdListener. The fragment must assign adContainer, loadingLayout
 * and bannerAd before calling loadAd.
 */
package app.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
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
import com.google.android.gms.ads.MobileAds;
import com.garvira.skappmaster.fastvpn.R;

import java.util.ArrayList;
import java.util.List;

public class FbAdListener implements NativeAdListener {

    public final ServerListFragment fragment;

    public FbAdListener(ServerListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMediaDownloaded(Ad ad) {

    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // The Facebook slot stays hidden whether or not the fallback succeeds.
        fragment.adContainer.setVisibility(View.GONE);
        // Initializes the Mobile Ads SDK before building the fallback loader; the ad unit id is
        // read from a string resource.
        MobileAds.initialize(fragment.activity, new AdsInitListener(fragment));

        AdLoader.Builder builder = new AdLoader.Builder(fragment.activity, fragment.getResources().getString(R.string.GOOGLE_SMALL_NATIVE_BANNER))
                  .forUnifiedNativeAd(new GoogleAdLoadedListener(fragment))
                  .withAdListener(new GoogleAdListener(fragment));
          AdLoader adLoader = builder.build();
          adLoader.loadAd(new AdRequest.Builder().build());

    }

    @Override
    public void onAdLoaded(final Ad ad) {

        // The container and loading state change before the identity check, so even an ignored ad
        // reveals the container.
        fragment.adContainer.setVisibility(View.VISIBLE);
        fragment.loadingLayout.setVisibility(View.GONE);

        // Ignores callbacks for any ad other than the fragment's current bannerAd, such as one
        // from an earlier request that has since been replaced.
        if (fragment.bannerAd == null || fragment.bannerAd != ad) {
            return;
        }
        // A fresh layout is inflated and appended on each accepted load. attachToRoot is false, so
        // the layout is added explicitly on the next line.
        fragment.adLayout = (LinearLayout) LayoutInflater.from(fragment.activity).inflate(R.layout.small_native_fb_ads_layout, fragment.adContainer, false);

        fragment.adContainer.addView(fragment.adLayout);


        LinearLayout adChoicesContainer = (LinearLayout) fragment.adLayout.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(fragment.activity, fragment.bannerAd, fragment.adContainer);
        // Clearing first leaves exactly one options view, placed at index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);


        AdIconView nativeAdIcon = (AdIconView) fragment.adLayout.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) fragment.adLayout.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = (TextView) fragment.adLayout.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) fragment.adLayout.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) fragment.adLayout.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(fragment.bannerAd.getAdvertiserName());
        nativeAdBody.setText(fragment.bannerAd.getAdBodyText());
        sponsoredLabel.setText(fragment.bannerAd.getSponsoredTranslation());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(fragment.bannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(fragment.bannerAd.getAdCallToAction());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Only the title and call-to-action button are clickable; this banner form takes an icon
        // view and no media view.
        fragment.bannerAd.registerViewForInteraction(fragment.adLayout, nativeAdIcon, clickableViews);

    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
