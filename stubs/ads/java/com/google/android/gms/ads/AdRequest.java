/* Stand-in for the Google Mobile Ads SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.google.android.gms.ads;

/** One ad request (no targeting in the stand-in). */
public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
