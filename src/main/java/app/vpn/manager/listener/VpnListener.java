/*
 * Callback set through which VpnManager reports each connect step, failure, server choice and
 * state change to its listeners.
 */
package app.vpn.manager.listener;

import app.vpn.manager.VpnState;
import app.vpn.manager.model.ConnectionInfo;

/**
 * What VpnManager tells its listeners; every call comes from its handler.
 */
public interface VpnListener {
    /** Connect started. */
    void onConnecting();

    /** The disconnect request went through. */
    void onDisconnected();

    /** stopVpn went through: the connection is cleared. */
    void onConnectionCleared();

    /** stopVpn went through: the progress is reset. */
    void onProgressReset();

    /** No server is left after a failed check. */
    void onConnectFailed();

    /** No candidates, no config, or an error while connecting. */
    void onNoConfig();

    /** VPN consent is needed first. */
    void onPermissionRequired();

    /**
     * The connection is up with this node.
     */
    void onConnected(ConnectionInfo info);

    /** connect() while connecting: the user may stop it. */
    void onConnectConfirm();

    /** A fallback server was chosen after a failed check. */
    void onServerSelected(ConnectionInfo info);

    /** connect() while connected: the user wants to stop. */
    void onStopping();

    /** The user is blocked (no saved user, "illegal" set). */
    void onBlocked();

    /** A non-VIP user picked a premium node. */
    void onConnectPending();

    /**
     * Carries the ConnectionInfo of the changed server.
     */
    void onServerChanged(ConnectionInfo info);

    /** The node does not allow every app and this system can't exclude any. */
    void onUnsupported();

    /** False while a connect/disconnect request failed, true on its start and success. */
    void onConnectResult(boolean success);

    /** True on the fast path (no connectivity check). */
    void onSuspendChanged(boolean suspend);

    /**
     * Every change of VpnState, including the error states.
     */
    void onStateChanged(VpnState state);
}
