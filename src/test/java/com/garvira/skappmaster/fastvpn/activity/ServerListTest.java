/*
 * Exercises ServicesActivity's server list: how its fragment filters and orders the nodes in
 * VpnManager.serverConfig, what a row or header tap does to the manager's selection, the refresh
 * panel shown for an empty list or a blocked device, and the refresh path offline and online.
 * Tests set serverConfig before building the activity, since the list is built from it on start.
 * Tests that need the API start and stop their own ApiStandIn server, and setUp gives each test a
 * fresh VpnManager.
 */
package com.garvira.skappmaster.fastvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvira.skappmaster.fastvpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.server.model.ServerResponse;
import app.vpn.client.core.server.sync.DataSyncTask;
import app.vpn.manager.VpnManager;
import app.vpn.manager.model.ServerNode;
import standin.api.ApiServer;
import testsupport.ApiStandIn;
import testsupport.VpnHost;

/** The server list and its refresh, on ServicesActivity. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    private Application app;
    private VpnManager vm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VpnManager.instance = null;
        vm = VpnManager.getInstance(app);
    }

    @After
    public void tearDown() {
        VpnHost.reset();
    }

    /**
     * A node with fixed load 10; a ping of -1 stands for a node that was never pinged.
     */
    private static ServerNode node(String host, String cc, String area, int ping, boolean vip) {
        ServerNode n = new ServerNode();
        n.host = host;
        n.countryCode = cc;
        n.area = area;
        n.randomPing = ping;
        n.load = 10;
        n.vip = vip;
        return n;
    }

    /**
     * Two free New York nodes with pings 100 and 50, Los Angeles at 200, London unpinged and a VIP
     * Tokyo node, so filtering, per-area choice and ordering each show.
     */
    private ServerResponse known() {
        ServerResponse r = new ServerResponse();
        r.nodes = new ArrayList<>();
        r.nodes.add(node("10.0.0.1", "us", "New York", 100, false));
        r.nodes.add(node("10.0.0.2", "us", "New York", 50, false));
        r.nodes.add(node("10.0.0.3", "us", "Los Angeles", 200, false));
        r.nodes.add(node("10.0.0.4", "gb", "London", -1, false));
        r.nodes.add(node("10.0.0.5", "jp", "Tokyo", 10, true));
        return r;
    }

    private ServicesActivity start() {
        ServicesActivity a = Robolectric.buildActivity(ServicesActivity.class).setup().get();
        // Idled once so list work the activity posted during setup has run.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Moves the main looper's clock in steps until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The timeout uses the wall clock with real sleeps, since the refresh finishes off the
        // main thread; each round then moves the looper 100 ms so its posted results run.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return true;
    }

    private static int signalRes(View row) {
        // The signal icon's drawable resource id, used to check the ping buckets.
        return shadowOf(((ImageView) row.findViewById(R.id.img_signal)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listKeepsBestFreeNodePerAreaAndRowTapSelectsIt() {
        vm.serverConfig = known();
        ServicesActivity a = start();
        ListView list = a.findViewById(R.id.server_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.illegal_user_layout).getVisibility());
        List<ServerNode> rows = a.serverListFragment.adapter.servers;
        assertEquals(3, rows.size()); // the VIP node and the slower New York node are left out
        // Rows are ordered by ping, 50 then 200, with the unpinged node after them.
        assertEquals("10.0.0.2", rows.get(0).host);
        assertEquals("10.0.0.3", rows.get(1).host);
        assertEquals("10.0.0.4", rows.get(2).host); // not pinged: last
        assertEquals(4, list.getAdapter().getCount()); // with the header row

        // getView is called on the fragment's adapter directly, so its positions have no header
        // and 0 is the first server.
        View row = a.serverListFragment.adapter.getView(0, null, list);
        assertEquals("United States", ((TextView) row.findViewById(R.id.tv_country)).getText().toString());
        assertEquals("New York", ((TextView) row.findViewById(R.id.tv_area)).getText().toString());
        ImageView flag = row.findViewById(R.id.img_country);
        assertEquals(R.drawable.flag_us, shadowOf(flag.getDrawable()).getCreatedFromResId());
        // Ping 50 shows signal04, 200 shows signal02 and the unpinged node signal01.
        assertEquals(R.drawable.img_signal04, signalRes(row));
        assertEquals(R.drawable.img_signal02, signalRes(a.serverListFragment.adapter.getView(1, null, list)));
        assertEquals(R.drawable.img_signal01, signalRes(a.serverListFragment.adapter.getView(2, null, list)));

        list.performItemClick(row, 1, 0); // position 0 is the header
        // A row tap selects that same node object in mode 1, finishes the screen and broadcasts
        // operation 107 to the main screen.
        assertEquals(1, vm.selectMode);
        assertSame(rows.get(0), vm.mCurServer.node);
        assertTrue(a.isFinishing());
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("secure_handler_operation_on_mainactivity", sent.getAction());
        assertEquals(107, sent.getIntExtra("operation", -1));
    }

    @Test
    public void headerPicksAutomaticMode() {
        vm.serverConfig = known();
        vm.selectMode = 1;
        ServicesActivity a = start();
        // The header switches to automatic mode, selects a non-VIP node and finishes.
        a.serverListFragment.headerLayout.performClick();
        assertEquals(0, vm.selectMode);
        assertFalse(vm.mCurServer.node.vip);
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyOrBlockedShowsRefreshPanel() throws Exception {
        ServicesActivity a = start(); // no server list yet
        assertEquals(View.VISIBLE, a.findViewById(R.id.illegal_user_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.server_list).getVisibility());

        vm.serverConfig = known();
        // Once nodes are set, showServers hides the refresh panel.
        a.serverListFragment.showServers(vm.serverConfig);
        assertEquals(View.GONE, a.findViewById(R.id.illegal_user_layout).getVisibility());
        // The API refuses this device (its data file lists it as blocked).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "badd00dbadd00d01");
        ApiServer server = ApiStandIn.start(app);
        try {
            // For a blocked device register returns null, and showServers then shows the refresh
            // panel even with a list present.
            assertNull(DataSyncTask.register(app));
        } finally {
            server.stop();
        }
        a.serverListFragment.showServers(vm.serverConfig);
        assertEquals(View.VISIBLE, a.findViewById(R.id.illegal_user_layout).getVisibility());

        a.toolbar.leftIconView.performClick(); // back
        assertTrue(a.isFinishing());
    }

    @Test
    public void refreshOfflineToastsAndStopsSpinner() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No networks and no active network info, so the refresh must see the device as offline.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        ServicesActivity a = start();
        a.findViewById(R.id.btn_refresh).performClick();
        // The spinner starts, a no-network toast shows and no sync is started; the spinner must
        // then stop within two seconds.
        assertTrue(a.refreshLayout.isRefreshing());
        assertEquals(app.getString(R.string.tip_no_network_desc), ShadowToast.getTextOfLatestToast());
        assertFalse(DataSyncTask.isRunning);
        assertTrue(waitFor(() -> !a.refreshLayout.isRefreshing(), 2000));
    }

    @Test
    public void refreshOnlineSyncsAndReloadsList() throws InterruptedException {
        // The server is up before the activity starts, so the refresh has an API to sync from.
        ApiServer server = ApiStandIn.start(app);
        try {
            ServicesActivity a = start();
            assertEquals(0, a.serverListFragment.adapter.getCount());
            // The toolbar's right icon starts the same refresh as the panel button.
            a.toolbar.rightIconView.performClick();
            assertTrue(a.refreshLayout.isRefreshing());
            assertTrue(waitFor(() -> !a.refreshLayout.isRefreshing(), 20000));
            assertFalse(DataSyncTask.isRunning);
            // the stand-in's seven free nodes are each in their own country/area
            assertEquals(7, a.serverListFragment.adapter.getCount());
            assertEquals(View.VISIBLE, a.findViewById(R.id.server_list).getVisibility());
        } finally {
            server.stop();
        }
    }
}
