/*
 * Pairs a server node with its quota config for one connection.
 */
package app.vpn.manager.model;

/**
 * A candidate or current connection: the node to connect to.
 */
public class ConnectionInfo {
    public ServerNode node;
    public ConnectionConfig config;
}
