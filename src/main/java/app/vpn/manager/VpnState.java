/*
 * States that the manager reports through VpnListener.onStateChanged.
 */
package app.vpn.manager;

/**
 * Connection state of the VPN manager.
 */
public enum VpnState {
    IDLE,
    CONNECTING,
    CONNECTED,
    DISCONNECT,
    ERROR,
    FAIL,
    NET_ERROR
}
