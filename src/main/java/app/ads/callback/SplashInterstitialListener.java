/*
 * Facebook interstitial listener for the splash screen. Dismissing the ad calls the activity's
 * openMainActivity; display, error, load, click and impression events are only logged.
 */
package app.ads.callback;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.garvira.skappmaster.fastvpn.activity.SplashActivity;

public class SplashInterstitialListener implements InterstitialAdListener {

    public final SplashActivity activity;

    public SplashInterstitialListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {

        Log.e("llll.....", " ad displayed.");
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        Log.e("llll.....", " ad dismissed.");
        // Navigation waits for dismissal, so the main screen opens only after the user closes the
        // interstitial.
        activity.openMainActivity();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // An error is only logged, so nothing in this listener opens the main screen after a
        // failed ad.
        Log.e("llll.....", "adError.... ad is loaded and ready to be displayed!");
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.e("llll.....", "onAdLoaded.... ad is loaded and ready to be displayed!");
    }

    @Override
    public void onAdClicked(Ad ad) {
        Log.e("llll.....", " ad clicked!");
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Log.e("llll.....", " ad impression logged!");
    }
}
