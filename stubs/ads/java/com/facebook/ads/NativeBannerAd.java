/* Stand-in for the Facebook Audience Network SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/** Small native ad (icon, no media view). */
public class NativeBannerAd extends NativeAdBase {

    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * clickableViews is ignored; the real SDK makes those views clickable.
     */
    public void registerViewForInteraction(View view, AdIconView iconView, List<View> clickableViews) {
        register(view, iconView);
    }
}
