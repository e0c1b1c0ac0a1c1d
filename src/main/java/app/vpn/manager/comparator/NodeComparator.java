/*
 * Sort order for server nodes in which a randomPing of zero or more counts as pinged. Pinged nodes
 * are compared by raw ping, or by VpnUtils.computeScaledValue when built with a refresh age. Ties,
 * and pairs where neither node is pinged, fall back to ascending load.
 */
package app.vpn.manager.comparator;

import app.vpn.manager.model.ServerNode;
import app.vpn.util.VpnUtils;

import java.util.Comparator;

/**
 * Best node first: pinged nodes before unpinged ones, then the lower ping, then the lower load.
 * Given the seconds since the last refresh, the ping is weighted by load the way the signal bars
 * are, through VpnUtils.computeScaledValue.
 */
public class NodeComparator implements Comparator<ServerNode> {
    private final boolean scaled;
    private final long secondsSinceRefresh;

    public NodeComparator() {
        this.scaled = false;
        this.secondsSinceRefresh = 0;
    }

    public NodeComparator(long secondsSinceRefresh) {
        this.scaled = true;
        this.secondsSinceRefresh = secondsSinceRefresh;
    }

    @Override
    public int compare(ServerNode a, ServerNode b) {
        // A negative ping counts as not pinged. With pings of -1 and 80, the node at 80 sorts
        // first whatever the loads.
        boolean pingedA = a.randomPing >= 0;
        boolean pingedB = b.randomPing >= 0;
        if (pingedA != pingedB) return pingedA ? -1 : 1;
        if (pingedA) {
            float va = scaled ? VpnUtils.computeScaledValue(a.randomPing, a.load, secondsSinceRefresh) : a.randomPing;
            float vb = scaled ? VpnUtils.computeScaledValue(b.randomPing, b.load, secondsSinceRefresh) : b.randomPing;
            if (va != vb) return Float.compare(va, vb);
        }
        // With pings of 50 and 50 and loads of 30 and 10, the node with load 10 comes first.
        return Integer.compare(a.load, b.load);
    }
}
