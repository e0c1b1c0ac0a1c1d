/* Stand-in for the Google Mobile Ads SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import standin.ads.AdNetworks;

/** Start-up of the SDK: the stand-in has nothing to start and reports completion at once. */
public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // The status passed holds no adapter states, unlike the real SDK's.
        if (listener != null) AdNetworks.answer(() -> listener.onInitializationComplete(new InitializationStatus()));
    }
}
