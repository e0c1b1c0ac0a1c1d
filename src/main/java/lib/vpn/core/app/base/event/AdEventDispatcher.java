/*
 * A singleton that runs each AdEvent on the main thread through a Handler and gives all events
 * shared state: the ads requested but not yet shown, and the config ids already handled. Events
 * run in the order they were posted. shutdown drops the queue, the pending ads and the singleton.
 */
package lib.vpn.core.app.base.event;

import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Queues ad events and delivers them one by one on the main thread. */
public final class AdEventDispatcher {

    private static AdEventDispatcher instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Ads the events asked for and not yet shown. */
    final List<InterstitialAd> pending = new ArrayList<>();
    /** Config ids an AdFetchEvent already asked an ad for. */
    final Set<Long> fetchedConfigs = new HashSet<>();

    public static synchronized AdEventDispatcher getInstance() {
        if (instance == null) instance = new AdEventDispatcher();
        return instance;
    }

    public void dispatch(final AdEvent event) {
        // Posting, instead of calling directly, runs delivery on the main looper in
        // first-in-first-out order, whatever thread dispatches.
        handler.post(() -> event.deliver(this));
    }

    /** Drops queued events and pending ads; the next getInstance() starts afresh. */
    public void shutdown() {
        handler.removeCallbacksAndMessages(null);
        pending.clear();
        synchronized (AdEventDispatcher.class) {
            // The static is cleared only if it still points here, so shutting down an old
            // dispatcher never discards a newer one.
            if (instance == this) instance = null;
        }
    }
}
