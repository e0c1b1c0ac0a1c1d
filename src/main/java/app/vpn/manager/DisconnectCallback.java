/*
 * Turns a successful disconnect request into a NotifyDisconnected runnable posted on the manager's
 * handler, so listeners hear it on that handler. onStart and onFailure do nothing here.
 */
package app.vpn.manager;

import app.vpn.util.NetworkRequest;

/**
 * Callback of the main screen's disconnect: once the tunnel is down, listeners hear onDisconnected.
 */
public class DisconnectCallback implements NetworkRequest.RequestCallback {
    public final VpnManager manager;

    public DisconnectCallback(VpnManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(Object result) {
        manager.handler.post(manager.new NotifyDisconnected());
    }

    @Override
    public void onFailure() {
    }
}
