/*
 * Tests DataSyncTask against the local API run by the ApiStandIn rule: a first sync from an empty
 * install, the fallback to the cached list when the API is down, and a second request made while a
 * sync is running. setUp resets the VpnManager and SettingsStore statics, so each test starts from
 * its own application.
 */
package app.vpn.client.core.server.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ad.ActivityFilter;
import app.data.store.SettingsStore;
import app.server.cache.ServerCache;
import app.vpn.manager.VpnManager;
import app.vpn.manager.model.ConnectionInfo;
import app.vpn.util.VpnUtils;
import testsupport.ApiStandIn;

/** The server-list sync against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTaskTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Statics outlive each test's Application: start from this one's manager and settings.
        VpnManager.instance = null;
        VpnManager.getInstance(app);
        SettingsStore.instance = null;
    }

    private String refreshResult() {
        // The stored refresh-result JSON, read as a raw string.
        return VpnUtils.getString(app, null, "vpn_service_manual_refresh_time", "");
    }

    @Test
    public void syncFromEmptyInstallRegistersAndFillsVpnManager() throws Exception {
        assertNull(ActivityFilter.getUserAuth(app));
        DataSyncTask task = new DataSyncTask(app, true);
        task.start();
        // Waits up to 20 s for the sync thread to finish.
        task.join(20000);

        assertNotNull(ActivityFilter.getUserAuth(app));
        // The sync registered the device, and exactly once.
        assertEquals(1, api.server.received("v2/device/").size());
        VpnManager vm = VpnManager.peekInstance();
        // 7 candidates and 3 secondary servers are what the local API's list yields.
        assertEquals(7, vm.serverCandidates.size());
        assertEquals(3, vm.secondaryServers.size());
        boolean pinged = false;
        // At least one node has a nonnegative ping delay, so pings ran.
        for (ConnectionInfo c : vm.serverCandidates) pinged |= c.node.pingDelay >= 0;
        assertTrue("nodes pinged through the engine", pinged);
        // The first ping URL in the settings is the local API's generate_204.
        assertEquals(api.server.baseUrl() + "generate_204",
                SettingsStore.getInstance().json.getJSONArray("ping_url").getString(0));
        assertTrue(refreshResult().contains("\"isSuccessed\":true"));
        // The last broadcast sent carries operation 105 and asks for a UI update.
        Intent op = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(105, op.getIntExtra("operation", -1));
        assertTrue(op.getBooleanExtra("need_to_update_ui", false));
        // isRunning is cleared once the run ends.
        assertFalse(DataSyncTask.isRunning);
    }

    @Test
    public void cachedListIsUsedWhenServerIsDown() throws Exception {
        // The first sync fills the cache while the API is up.
        assertTrue(new DataSyncTask(app, true).sync());
        api.server.stop();
        // A new start: the manager and settings come from the cache before the network answers.
        VpnManager.instance = null;
        SettingsStore.instance = null;
        VpnManager vm = VpnManager.getInstance(app);
        // loadCache rebuilds the manager's list and the settings from disk, with no network.
        DataSyncTask.loadCache(app);
        assertEquals(7, vm.serverCandidates.size());
        assertTrue(SettingsStore.getInstance().json.has("ping_url"));

        // With the API down, sync returns false, the 7 cached candidates stay, and the refresh
        // result records the failure.
        assertFalse(new DataSyncTask(app, true).sync());
        assertEquals(7, vm.serverCandidates.size());
        assertTrue(refreshResult().contains("\"isSuccessed\":false"));
    }

    @Test
    public void requestDuringRunRunsAfterIt() throws Exception {
        DataSyncTask first = new DataSyncTask(app, false);
        // Holding the ServerCache lock keeps the first run at its first buildUrl meanwhile.
        synchronized (ServerCache.class) {
            first.start();
            new DataSyncTask(app, true).start();
            // The second task sees a run in progress and only sets refreshPending.
            assertTrue(DataSyncTask.isRunning);
            assertTrue(DataSyncTask.refreshPending);
        }
        first.join(20000);
        assertFalse(DataSyncTask.isRunning);
        // Two server-list fetches, one for the first run and one for the pending rerun, but only
        // one device registration.
        assertEquals(2, api.server.received("v2/server/").size());
        assertEquals(1, api.server.received("v2/device/").size());
    }
}
