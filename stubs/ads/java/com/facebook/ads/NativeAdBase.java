/* Stand-in for the Facebook Audience Network SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import standin.ads.AdNetworks;

/**
 * A native ad of one placement. loadAd() answers later on the main thread through the listener
 * set by then: onAdLoaded with the assets the stand-in network serves, or onError (no fill).
 */
public abstract class NativeAdBase implements Ad {

    private NativeAdListener listener;
    private String title;
    private String body;
    private String callToAction;
    private Drawable icon;
    private AdIconView iconView;

    /**
     * placementId is ignored, unlike in the real SDK; every load asks AdNetworks.FACEBOOK.
     */
    public NativeAdBase(Context context, String placementId) {
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        final AdNetworks.Network network = AdNetworks.FACEBOOK;
        network.countRequest();
        final boolean filled = network.filled;
        final String servedTitle = network.title, servedBody = network.body, servedCallToAction = network.callToAction;
        final Drawable servedIcon = network.icon;
        AdNetworks.answer(() -> {
            if (listener == null) return;
            if (!filled) {
                listener.onError(this, new AdError("No fill"));
                return;
            }
            title = servedTitle;
            body = servedBody;
            callToAction = servedCallToAction;
            icon = servedIcon;
            listener.onAdLoaded(this);
        });
    }

    public String getAdvertiserName() {
        return title;
    }

    public String getAdBodyText() {
        return body;
    }

    /**
     * Always null here; the real SDK returns the social context the ad was served with.
     */
    public String getAdSocialContext() {
        return null;
    }

    public boolean hasCallToAction() {
        return callToAction != null;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    /**
     * A fixed English word; the real SDK gives a localised one.
     */
    public String getSponsoredTranslation() {
        return "Sponsored";
    }

    /** Renders the icon into the registered icon view. */
    void register(View view, AdIconView iconView) {
        this.iconView = iconView;
        if (iconView != null) iconView.setImageDrawable(icon);
    }

    public void unregisterView() {
        if (iconView != null) iconView.setImageDrawable(null);
        iconView = null;
    }
}
