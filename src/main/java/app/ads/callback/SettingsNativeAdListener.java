/*
 * Drives the settings screen's small native ad. When the Facebook ad held in the activity's
 * bannerAd loads, it is laid out into nativeAdContainer; on error the container is hidden and a
 * Google small native banner is requested instead. All state lives in the activity's public
 * fields, which this listener reads and assigns, so bannerAd must be set before the Facebook load
 * completes. Loaded fallback ads go to activity.showNativeAd, and a failed fallback goes to
 * SettingsBannerListener.
 */
package app.ads.callback;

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
import com.garvira.skappmaster.fastvpn.activity.SettingActivity;

import java.util.ArrayList;
import java.util.List;

public class SettingsNativeAdListener implements NativeAdListener {

    public final SettingActivity activity;

    public SettingsNativeAdListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(final Ad ad) {
        activity.nativeAdContainer.setVisibility(View.VISIBLE);
        // tempContainer is hidden as soon as any load callback arrives, even when the check below
        // returns early.
        activity.tempContainer.setVisibility(View.GONE);
        if (activity.bannerAd == null || activity.bannerAd != ad) return;

        // Inflate Native Banner Ad into Container
        activity.bottomContainer = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.small_native_fb_ads_layout, activity.nativeAdContainer, false);
        activity.nativeAdContainer.addView(activity.bottomContainer);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = (LinearLayout) activity.bottomContainer.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(activity, activity.bannerAd, activity.nativeAdContainer);
        // Clearing before adding leaves exactly one options view in the choices container.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) activity.bottomContainer.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) activity.bottomContainer.findViewById(R.id.native_ad_title);
        TextView nativeAdBody = (TextView) activity.bottomContainer.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) activity.bottomContainer.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) activity.bottomContainer.findViewById(R.id.native_ad_call_to_action);

        // Setting the Text
        nativeAdTitle.setText(activity.bannerAd.getAdvertiserName());
        nativeAdBody.setText(activity.bannerAd.getAdBodyText());
        sponsoredLabel.setText(activity.bannerAd.getSponsoredTranslation());
        // INVISIBLE keeps the button's space when the ad has no call to action.
        nativeAdCallToAction.setVisibility(activity.bannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(activity.bannerAd.getAdCallToAction());

        // Register the Title and CTA button to listen for clicks.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // This layout has no media view, so the icon is the only image registered; only the title
        // and button take clicks.
        activity.bannerAd.registerViewForInteraction(activity.bottomContainer, nativeAdIcon, clickableViews);
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        activity.nativeAdContainer.setVisibility(View.GONE);

        // Starts Google Mobile Ads initialization; the request below does not wait for
        // SettingsAdInitListener to be called.
        MobileAds.initialize(activity, new SettingsAdInitListener(activity));

        // The fallback's unit id comes from the GOOGLE_SMALL_NATIVE_BANNER string resource.
        AdLoader.Builder builder = new AdLoader.Builder(activity, activity.getResources().getString(R.string.GOOGLE_SMALL_NATIVE_BANNER));
        builder.forUnifiedNativeAd(activity::showNativeAd);
        builder.withAdListener(new SettingsBannerListener(activity)).build().loadAd(new AdRequest.Builder().build());
    }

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
