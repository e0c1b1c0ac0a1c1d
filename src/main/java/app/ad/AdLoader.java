/*
 * Singleton that asks the Facebook Audience Network SDK for interstitials and shows each one as
 * soon as it loads. Every requested ad is held in two lists: the caller's pending collection and
 * the loader's own loading list. The load callback shows the ad only if it is still in both, so
 * either the owner clearing pending or stop() clearing loading cancels the show. A load error
 * removes the ad from both lists.
 */
package app.ad;

import android.content.Context;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.service.AppService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.vpn.util.VpnUtils;

/**
 * Loads the app's full-screen ads. Each ad is shown as soon as it has loaded, unless it was
 * dropped first: by its owner removing it from its pending list, or by stop().
 */
public final class AdLoader {

    private static AdLoader instance;

    private final List<InterstitialAd> loading = new ArrayList<>();

    /**
     * Created lazily under the class lock.
     */
    public static synchronized AdLoader getInstance() {
        if (instance == null) instance = new AdLoader();
        return instance;
    }

    /**
     * Asks for one interstitial and adds it to pending until it is shown or fails. Offline nothing
     * is asked and null is returned.
     */
    public InterstitialAd request(Context context, Collection<InterstitialAd> pending) {
        // With no network nothing is added to pending, so the caller's list holds only ads that
        // were actually requested.
        if (context == null || !VpnUtils.isNetworkAvailable(context)) return null;
        // The placement id comes from the FB_INTERSTITIAL string resource.
        InterstitialAd ad = new InterstitialAd(context, context.getString(R.string.FB_INTERSTITIAL));
        pending.add(ad);
        loading.add(ad);
        // The listener keeps both the ad and its pending collection, so the callback can test
        // membership in both lists.
        ad.loadAd(ad.buildLoadAdConfig().withAdListener(new ShowWhenLoaded(ad, pending)).build());
        return ad;
    }

    /** Drops every ad still loading (on disconnect); service is the running AppService or null. */
    public void stop(AppService service) {
        // Only the loader's list is cleared. Ads stay in the callers' pending lists, and their
        // later load callback removes them from pending but skips show().
        loading.clear();
    }

    private final class ShowWhenLoaded implements InterstitialAdListener {
        private final InterstitialAd ad;
        private final Collection<InterstitialAd> pending;

        ShowWhenLoaded(InterstitialAd ad, Collection<InterstitialAd> pending) {
            this.ad = ad;
            this.pending = pending;
        }

        @Override
        public void onAdLoaded(Ad loaded) {
            // Both removals always run, because pending.remove is called before the && test. The
            // ad therefore leaves both lists whether or not it is shown.
            boolean live = loading.remove(ad);
            if (pending.remove(ad) && live) ad.show();
        }

        @Override
        public void onError(Ad failed, AdError adError) {
            // A failed load leaves no trace in either list.
            loading.remove(ad);
            pending.remove(ad);
        }

        @Override
        public void onInterstitialDisplayed(Ad shown) {
        }

        @Override
        public void onInterstitialDismissed(Ad shown) {
        }

        @Override
        public void onAdClicked(Ad clicked) {
        }

        @Override
        public void onLoggingImpression(Ad shown) {
        }
    }
}
