/* Stand-in for the Facebook Audience Network SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/** Large native ad (with a media view). */
public class NativeAd extends NativeAdBase {

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * mediaView and clickableViews are ignored; the real SDK wires up clicks and fills the media
     * view.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView iconView, List<View> clickableViews) {
        register(view, iconView);
    }
}
