/* Stand-in for the Facebook Audience Network SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.facebook.ads;

/** Ad settings: the stand-in serves every device alike, so test devices change nothing. */
public final class AdSettings {

    private AdSettings() {
    }

    /**
     * Does nothing here; the real SDK records the hash so that device is served test ads.
     */
    public static void addTestDevice(String deviceHash) {
    }
}
