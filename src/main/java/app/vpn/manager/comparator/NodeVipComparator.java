/*
 * VIP nodes sort ahead of free ones. Within the same VIP flag, the unscaled NodeComparator
 * decides, so raw ping and then load are used.
 */
package app.vpn.manager.comparator;

import app.vpn.manager.model.ConnectionInfo;

import java.util.Comparator;

/**
 * Orders candidate connections: VIP nodes first, then by NodeComparator.
 */
public class NodeVipComparator implements Comparator<ConnectionInfo> {
    private final NodeComparator nodeComparator = new NodeComparator();

    @Override
    public int compare(ConnectionInfo a, ConnectionInfo b) {
        if (a.node.vip != b.node.vip) return a.node.vip ? -1 : 1;
        return nodeComparator.compare(a.node, b.node);
    }
}
