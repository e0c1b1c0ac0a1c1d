/* Stand-in for the Facebook Audience Network SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.facebook.ads;

import android.content.Context;

import standin.ads.AdNetworks;

/**
 * Full-screen ad. A load answers on the main thread (onAdLoaded, or onError when the stand-in
 * network has no ad); show() reports the ad displayed and, as the stand-in has no screen to
 * close, dismissed right after.
 */
public class InterstitialAd implements Ad {

    private boolean loaded;
    private InterstitialAdListener listener;

    /**
     * Context and placementId are ignored; the real SDK loads for this placement, while here every
     * placement gets what AdNetworks.FACEBOOK offers.
     */
    public InterstitialAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadConfig config) {
        listener = config.listener;
        AdNetworks.FACEBOOK.countRequest();
        final boolean filled = AdNetworks.FACEBOOK.filled;
        AdNetworks.answer(() -> {
            loaded = filled;
            if (listener == null) return;
            if (filled) listener.onAdLoaded(this);
            else listener.onError(this, new AdError("No fill"));
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        AdNetworks.FACEBOOK.countShown();
        AdNetworks.answer(() -> {
            if (listener == null) return;
            // No onLoggingImpression is sent here, unlike the real SDK when the ad shows.
            listener.onInterstitialDisplayed(this);
            listener.onInterstitialDismissed(this);
        });
        return true;
    }

    /** Drops the listener and any loaded ad. */
    public void destroy() {
        listener = null;
        loaded = false;
    }

    public final class LoadConfigBuilder {
        private InterstitialAdListener listener;

        public LoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadConfig build() {
            return new LoadConfig(listener);
        }
    }

    public static final class LoadConfig {
        final InterstitialAdListener listener;

        LoadConfig(InterstitialAdListener listener) {
            this.listener = listener;
        }
    }
}
