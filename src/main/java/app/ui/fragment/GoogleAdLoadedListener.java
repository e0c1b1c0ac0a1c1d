/*
 * Displays a loaded Google unified native ad in the server list fragment's placeholder. The loaded
 * callback swaps the fragment's googleAd and toggles the loading and placeholder views. It then
 * inflates the small native layout and hands it to the static populate. populate binds the
 * headline, body, icon and call-to-action views and attaches the ad last.
 */
package app.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.garvira.skappmaster.fastvpn.R;


public class GoogleAdLoadedListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    public final ServerListFragment fragment;

    public GoogleAdLoadedListener(ServerListFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        // The previous ad is destroyed before the fragment's reference to it is replaced, since
        // nothing here holds it after the swap.
        if (fragment.googleAd != null) {
            fragment.googleAd.destroy();
        }
        fragment.googleAd = unifiedNativeAd;

        fragment.loadingLayout.setVisibility(View.GONE);
        fragment.googleAdPlaceholder.setVisibility(View.VISIBLE);


        // The fragment's own inflater (it creates one when none is cached).
        LayoutInflater inflater = fragment.getLayoutInflater();
        // Inflated with no parent; the view is attached by addView below.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.small_native_google_ads_layout, null);
        populate(unifiedNativeAd, adView);

        // Clearing first leaves only the newest ad in the placeholder.
        fragment.googleAdPlaceholder.removeAllViews();
        fragment.googleAdPlaceholder.addView(adView);
    }

    /** Fills a small_native_google_ads_layout view from the ad (the server list and settings). */
    public static void populate(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        // Set other ad assets.
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());



        // A missing body keeps its space (INVISIBLE), while a missing icon below is removed from
        // the layout (GONE).
        if (unifiedNativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        }


        // When the ad has no icon the icon view is hidden.
        if (unifiedNativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    unifiedNativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        }

        // Called last, after every asset view is registered and filled, so the ad is bound to the
        // views set above.
        adView.setNativeAd(unifiedNativeAd);
    }
}
