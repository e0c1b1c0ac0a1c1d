package app.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.garvira.skappmaster.fastvpn.R;

import d.b.b.a.e.a.r4;

public class GoogleAdLoadedListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    public final ServerListFragment fragment;

    public GoogleAdLoadedListener(ServerListFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        // The previous ad is destroyed before replacement, so the fragment holds at most one
        // Google ad.
        if (fragment.googleAd != null) {
            fragment.googleAd.destroy();
        }
        fragment.googleAd = unifiedNativeAd;

        fragment.loadingLayout.setVisibility(View.GONE);
        fragment.googleAdPlaceholder.setVisibility(View.VISIBLE);


        // Falls back to E(null) when the fragment field O is null.
        LayoutInflater inflater = fragment.O;
        UnifiedNativeAdView adView = (UnifiedNativeAdView) (inflater == null ? fragment.E(null) : inflater).inflate(R.layout.small_native_google_ads_layout, null);

        // Set other ad assets.
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());



        // A missing body or call to action leaves its space (INVISIBLE). A missing icon removes
        // its space (GONE).
        if (unifiedNativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        }


        // The icon is read through r4's c_4; when it is null the icon view is hidden.
        r4 nativeAd = (r4) unifiedNativeAd;
        if (nativeAd.c_4 == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.c_4.b);
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());
        }

        // Bound after every asset view is set and filled.
        adView.setNativeAd(unifiedNativeAd);

        // Old views are removed first, so the placeholder holds one ad view.
        fragment.googleAdPlaceholder.removeAllViews();
        fragment.googleAdPlaceholder.addView(adView);


    }
}
