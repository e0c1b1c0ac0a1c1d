/*
 * Quota of one connection; plain getters expose its id and remaining count.
 */
package app.vpn.manager.model;

/**
 * Per-connection quota: a negative remaining value asks for an ad fetch under this id.
 */
public class ConnectionConfig {
    public long id;
    public int remaining;

    public int getRemaining() {
        return remaining;
    }

    public long getId() {
        return id;
    }
}
