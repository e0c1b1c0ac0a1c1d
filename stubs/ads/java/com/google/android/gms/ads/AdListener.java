/* Stand-in for the Google Mobile Ads SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.google.android.gms.ads;

/** Answers of an ad load that are not the ad itself; called on the main thread. */
public abstract class AdListener {

    /** No ad: errorCode is AdRequest.ERROR_CODE_NO_FILL in the stand-in. */
    public void onAdFailedToLoad(int errorCode) {
    }
}
