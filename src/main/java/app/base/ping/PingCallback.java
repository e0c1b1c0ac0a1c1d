/*
 * Receives the outcome of one PingRequest and updates its PingTester. It captures the tester's
 * listener at construction, and current() drops answers that arrive after the tester has moved to
 * a new attempt, been cancelled or finished. On success it marks the tester finished and posts
 * OnConnected to VpnManager's handler. On failure it waits until every ping url has reported.
 */
package app.base.ping;

import app.vpn.manager.VpnManager;
import app.vpn.util.NetworkRequest;
import app.vpn.util.VpnUtils;

/**
 * Result of one PingRequest. Only answers for the attempt that sent it count (the tester's listener
 * then, not cancelled, not finished): the first success records "ping_succ_time" and the connect
 * time and reports the connection up (VpnManager.OnConnected); when every url has failed the
 * attempt fails.
 */
public class PingCallback implements NetworkRequest.RequestCallback {
    public final PingTester tester;
    public final String url;
    public final PingTester.PingListener attempt;

    public PingCallback(PingTester tester, String url) {
        this.tester = tester;
        this.url = url;
        // Snapshot of the listener; a later attempt replaces tester.listener and makes this
        // callback stale.
        this.attempt = tester.listener;
    }

    private boolean current() {
        return attempt != null && tester.listener == attempt && !tester.cancelled && !tester.finished;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(Object result) {
        if (!current()) return;
        tester.results.put(url, true);
        // Set before posting, so every other answer for this attempt is then ignored.
        tester.finished = true;
        VpnUtils.saveLong(tester.context, null, "ping_succ_time", System.currentTimeMillis());
        VpnManager manager = VpnManager.getInstance(tester.context);
        // connectDuration runs from connectStartTime to this first answer.
        manager.connectDuration = System.currentTimeMillis() - manager.connectStartTime;
        manager.handler.post(manager.new OnConnected());
    }

    @Override
    public void onFailure() {
        if (!current()) return;
        tester.results.put(url, false);
        // results counts answered urls of either outcome, and with pingUrls null the first failure
        // ends the attempt. Example: with three urls, two failed and one pending, size 2 < 3, so
        // it keeps waiting.
        if (tester.pingUrls == null || tester.results.size() >= tester.pingUrls.length()) {
            tester.finished = true;
            attempt.onConnectFailed("conn_fail", -1, "no ping_url answered");
        }
    }
}
