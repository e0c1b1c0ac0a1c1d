/* Stand-in for the Facebook Audience Network SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

/** The small "ad choices" badge beside a native ad (empty in the stand-in). */
public class AdOptionsView extends LinearLayout {

    /**
     * Ignores ad and adLayout and stays empty, whereas the real SDK view shows the AdChoices icon.
     */
    public AdOptionsView(Context context, NativeAdBase ad, NativeAdLayout adLayout) {
        super(context);
    }
}
