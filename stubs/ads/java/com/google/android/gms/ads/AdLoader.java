/* Stand-in for the Google Mobile Ads SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import standin.ads.AdNetworks;

/**
 * Loads native ads of one ad unit. loadAd answers later on the main thread: the native-ad
 * listener gets the ad the stand-in network serves, else the AdListener gets a no-fill error.
 */
public class AdLoader {

    private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
    private final AdListener adListener;

    AdLoader(Builder builder) {
        this.nativeListener = builder.nativeListener;
        this.adListener = builder.adListener;
    }

    public void loadAd(AdRequest request) {
        final AdNetworks.Network network = AdNetworks.GOOGLE;
        network.countRequest();
        final UnifiedNativeAd ad = network.filled
                ? new UnifiedNativeAd(network.title, network.body, network.callToAction, network.icon) : null;
        AdNetworks.answer(() -> {
            if (ad != null && nativeListener != null) nativeListener.onUnifiedNativeAdLoaded(ad);
            else if (ad == null && adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        /**
         * adUnitId is ignored, unlike in the real SDK; every load gets what AdNetworks.GOOGLE
         * offers.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
