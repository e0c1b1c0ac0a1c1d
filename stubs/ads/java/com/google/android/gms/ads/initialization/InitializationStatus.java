/* Stand-in for the Google Mobile Ads SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.google.android.gms.ads.initialization;

/** Outcome of initialisation (always complete in the stand-in). */
public class InitializationStatus {
}
