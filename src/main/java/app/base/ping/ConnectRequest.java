/*
 * Runs the stop step of the connection flow as a NetworkRequest. It polls SignalService and calls
 * stopVpn each time the tunnel still reports connected, until the tunnel is down or the deadline
 * passes.
 */
package app.base.ping;

import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

import app.vpn.util.NetworkRequest;

/**
 * What VpnManager.fetchWithCallback sends on disconnect, on stop and before the next server: stops
 * the running tunnel (SignalHelper.stopVpn) and succeeds once SignalService is down, or fails if it
 * is still up after {@link #TIMEOUT_MS}. With no tunnel running it succeeds at once.
 */
public class ConnectRequest extends NetworkRequest {
    public static final long TIMEOUT_MS = 5000L;

    @Override
    protected Object run() throws Exception {
        // The deadline is fixed before the loop, so every retry counts against the same 5 s.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (SignalService.isConnected()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("tunnel still up");
            }
            // Repeated, because a tunnel still being built only listens once the engine runs.
            SignalHelper.getInstance().stopVpn();
            // The 20 ms pause keeps the loop from spinning; at most about 250 rounds fit into the
            // timeout.
            Thread.sleep(20L);
        }
        return null;
    }
}
