package app.vpn.manager.comparator;

import app.vpn.manager.model.ServerNode;
import app.vpn.util.VpnUtils;

import java.util.Comparator;

/**
 * Best node first: pinged nodes before unpinged ones, then the lower ping, then the lower load.
 * With a seed (seconds since the last refresh) the ping is weighted by load the way the signal
 * bars are, through VpnUtils.computeScaledValue.
 */
public class NodeComparator implements Comparator<ServerNode> {
    private final boolean scaled;
    private final long seed;

    public NodeComparator() {
        this.scaled = false;
        this.seed = 0;
    }

    public NodeComparator(long seed) {
        this.scaled = true;
        this.seed = seed;
    }

    @Override
    public int compare(ServerNode a, ServerNode b) {
        boolean pingedA = a.randomPing >= 0;
        boolean pingedB = b.randomPing >= 0;
        if (pingedA != pingedB) return pingedA ? -1 : 1;
        if (pingedA) {
            float va = scaled ? VpnUtils.computeScaledValue(a.randomPing, a.load, seed) : a.randomPing;
            float vb = scaled ? VpnUtils.computeScaledValue(b.randomPing, b.load, seed) : b.randomPing;
            if (va != vb) return Float.compare(va, vb);
        }
        return Integer.compare(a.load, b.load);
    }
}
