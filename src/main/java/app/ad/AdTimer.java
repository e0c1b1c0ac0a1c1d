/*
 * Schedules the single interstitial that follows a successful connect. A main-thread Handler
 * receives message 3 and calls requestAd. requestAd compares VpnManager's connectStartTime with
 * the connection the last ad was for, so each connection makes at most one request through
 * AdLoader into pendingAds. resumeAdTimer queues the same message again after a quick disconnect.
 * stop() cancels the messages, drops pending ads and clears the singleton.
 */
package app.ad;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.facebook.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import app.vpn.manager.VpnManager;

/**
 * Ads after a connect. MainActivity sends message 3 (arg1 = the connect's fail count) 10 s after a
 * connect that took under a minute; the timer then asks for one interstitial per connection.
 * pendingAds holds the ads asked for and not yet shown: clearing it (a new connect, a late
 * disconnect) drops them.
 */
public final class AdTimer {

    public static final int MSG_CONNECT_AD = 3;
    static final long CONNECT_AD_DELAY = 10 * 1000;

    private static AdTimer instance;

    public VpnManager vpnManager;
    public final List<InterstitialAd> pendingAds = new ArrayList<>();
    /** connectStartTime of the connection the last ad was asked for. */
    private long adConnectTime = -1;

    /**
     * Bound to the main looper, so requestAd and its adConnectTime check always run on one thread,
     * whichever thread posted the message.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_CONNECT_AD) requestAd(msg.arg1);
        }
    };

    public static synchronized AdTimer getInstance() {
        if (instance == null) instance = new AdTimer();
        // A null vpnManager is filled in again on every getInstance call until peekInstance yields
        // a manager.
        if (instance.vpnManager == null) instance.vpnManager = VpnManager.peekInstance();
        return instance;
    }

    /** One ad per connection: a second request for the same connect is dropped. */
    void requestAd(int failCount) {
        VpnManager manager = vpnManager;
        // Example: a connect with connectStartTime 5000 gets one ad. A second message while the
        // time is still 5000 returns here, and the next connect's new start time allows another
        // ad.
        if (manager == null || adConnectTime == manager.connectStartTime) return;
        adConnectTime = manager.connectStartTime;
        // failCount is only logged; it does not affect whether the ad is requested.
        Log.i("AdTimer", "connect ad after " + failCount + " failed attempts");
        AdLoader.getInstance().request(manager.context, pendingAds);
    }

    /** Logs one failed connect attempt with the traffic it moved. */
    public void recordAttempt(String host, long start, long end, long rxBytes, long txBytes, String status, int failCount) {
        // Only logs; nothing is stored.
        Log.i("AdTimer", String.format("attempt %s %s after %d ms, rx %d tx %d, failures %d",
                host, status, end - start, rxBytes, txBytes, failCount));
    }

    /**
     * After a quick disconnect: the connect ad that the disconnect cut off is asked for again
     * 10 s later, unless it was already asked for.
     */
    public void resumeAdTimer() {
        // Skipped when the current connection has already had its ad.
        if (vpnManager == null || adConnectTime == vpnManager.connectStartTime) return;
        // Removing first leaves at most one message queued, so repeated quick disconnects only
        // push the request further back.
        handler.removeMessages(MSG_CONNECT_AD);
        // arg1 carries the manager's current failCount, in the same form as the main screen's
        // message.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_CONNECT_AD, vpnManager.failCount, 0), CONNECT_AD_DELAY);
    }

    /** Cancels every timer and pending ad; the next getInstance() starts afresh. */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
        pendingAds.clear();
        // Cleared only if this is still the singleton, so stopping an older instance does not
        // discard a newer one.
        synchronized (AdTimer.class) {
            if (instance == this) instance = null;
        }
    }
}
