/*
 * On delivery, asks the ad loader for an interstitial the first time a given config id arrives,
 * adding it to the dispatcher's pending list.
 */
package lib.vpn.core.app.base.event;

import app.ad.AdLoader;
import app.vpn.manager.VpnManager;

/** The current connection config has run out (remaining < 0): one interstitial per config id. */
public class AdFetchEvent extends AdEvent {

    private final long configId;

    public AdFetchEvent(long configId) {
        this.configId = configId;
    }

    @Override
    void deliver(AdEventDispatcher dispatcher) {
        VpnManager manager = VpnManager.peekInstance();
        // Set.add returns false for an id already seen, so each config gets at most one request;
        // without a manager nothing happens.
        if (manager == null || !dispatcher.fetchedConfigs.add(configId)) return;
        AdLoader.getInstance().request(manager.context, dispatcher.pending);
    }
}
