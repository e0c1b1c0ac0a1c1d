/* Stand-in for the Facebook Audience Network SDK class of this name (not the real SDK); see standin.ads.AdNetworks. */
package com.facebook.ads;

/** Why a load gave no ad. */
public class AdError {

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
