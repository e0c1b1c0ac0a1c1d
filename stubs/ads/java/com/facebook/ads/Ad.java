/* Stand-in for the Facebook Audience Network SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.facebook.ads;

/** Something a load was asked for; listeners get it back to tell which ad answered. */
public interface Ad {
}
