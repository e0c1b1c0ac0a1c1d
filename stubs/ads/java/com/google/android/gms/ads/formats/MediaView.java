/* Stand-in for the Google Mobile Ads SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Area for the ad's main picture or video (left empty by the stand-in). */
public class MediaView extends FrameLayout {

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
