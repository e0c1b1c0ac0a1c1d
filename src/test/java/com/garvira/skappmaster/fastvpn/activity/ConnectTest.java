/*
 * Drives MainActivity's connect button under Robolectric and checks the VPN manager's state
 * machine from the tap to its end state. The paths covered are the consent request, the tunnel
 * started through VpnHost, the check after the tunnel is up, fallback to another node, cancel,
 * disconnect, time-out and every node failing. Most tests keep one order: grant consent, build the
 * activity (optionally after a server sync from ApiStandIn), tap, let VpnHost run the services the
 * tap started, then move the main looper's clock until a state is reached. Singletons are reset
 * before each test and VpnHost after it, so no state carries between tests.
 */
package com.garvira.skappmaster.fastvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.libprogress.DashedCircularProgress;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.SignalService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;

import app.ad.AdTimer;
import app.data.store.SettingsStore;
import app.vpn.client.core.server.sync.DataSyncTask;
import app.vpn.manager.VpnManager;
import app.vpn.manager.VpnState;
import app.vpn.manager.model.ConnectionInfo;
import app.vpn.ui.ad.NoAdDialogView;
import app.vpn.util.VpnUtils;
import testsupport.ApiStandIn;
import testsupport.VpnHost;

/** Connect, cancel, disconnect and connect timeout from the main screen, against the engine and API stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnHost.ShadowBuilder.class)
public class ConnectTest {
    /**
     * The tests read and replace api.server, the local API server this rule gives each test;
     * fallback and the generate_204 check both hit it.
     */
    @Rule
    public ApiStandIn api = new ApiStandIn();
    private Application app;
    private VpnManager vm;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Running animations would move the clock on every idle(): they end at once instead.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // Both singletons are cleared so getInstance below builds a manager bound to this test's
        // application, without candidates, selection or settings left by an earlier test.
        VpnManager.instance = null;
        SettingsStore.instance = null;
        vm = VpnManager.getInstance(app);
    }

    @After
    public void tearDown() {
        VpnHost.reset();
    }

    private void start(boolean sync) {
        // With sync the server list is fetched from the API before the activity exists, and the
        // test fails here if the sync returns false; start(false) leaves the candidates empty,
        // which noCandidatesReportsNoConfig needs.
        if (sync) assertTrue(new DataSyncTask(app, true).sync());
        // setup() takes the activity through create, start and resume, so its views and
        // vpnStatusView exist.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tap() {
        // The click only posts work; idle() runs everything due now without moving the clock, so
        // delayed steps still need idleFor.
        main.vpnStatusView.connectButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the looper's clock forward by ms and runs every task that falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Host runs the tunnel, then the check (800 ms later) must end connected. */
    private void tunnelAndCheck() {
        VpnHost.runStartedServices();
        // Waits until the engine reports connecting before moving the clock, so the 800 ms step
        // lands after the check has been scheduled.
        assertTrue(VpnHost.idleUntil(() -> SignalHelper.getInstance().isConnecting(), 5000));
        idleFor(800);
        assertTrue(VpnHost.idleUntil(() -> VpnManager.state == VpnState.CONNECTED, 10000));
    }

    private static void confirm(Dialog dialog) {
        // Finds the NoAdDialogView in the dialog's view tree and clicks its OK button; a dialog
        // without one ends in a NullPointerException here.
        findDialogView(dialog.getWindow().getDecorView()).okButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NoAdDialogView findDialogView(View v) {
        if (v instanceof NoAdDialogView) return (NoAdDialogView) v;
        // Depth-first over children in order; the loop condition stops at once on a plain View,
        // and the first match wins, null if there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NoAdDialogView found = findDialogView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static boolean tunnelDown() {
        // True only when the tunnel is neither up nor still coming up, so a half-open tunnel
        // counts as not down.
        return !SignalService.isConnected() && !SignalHelper.getInstance().isConnecting();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with Robolectric's package manager, so the app-exclusion code sees
        // it as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void connectAsksConsentThenConnectsChosenServer() throws Exception {
        install("org.example.p2p"); // the API's "list": kept out on nodes without bt
        install("org.example.chat");
        // The chat package goes into the user's own exclusion set; the test later expects it,
        // together with the p2p package from the API list, in the tunnel's disallowed
        // applications.
        VpnUtils.getPrefs(app, "disable_app_list").edit()
                .putStringSet("disable_app_list", Collections.singleton("org.example.chat")).commit();
        start(true);
        ConnectionInfo gb = null;
        // Keeps the last candidate whose country code is gb.
        for (ConnectionInfo c : vm.serverCandidates) if (c.node.countryCode.equals("gb")) gb = c;
        // Mode 1 is what a row tap in ServicesActivity sets, so the chosen node is used as picked
        // instead of being replaced.
        vm.selectMode = 1;
        vm.setCurrentServer(gb);

        tap();
        // Without consent the first tap starts the system consent screen for result with request
        // code 19.
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(19, consent.requestCode);
        // Consent is granted before the result is delivered, so the code that handles RESULT_OK
        // finds it in place and moves to CONNECTING.
        VpnHost.grantConsent();
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnState.CONNECTING, VpnManager.state);
        tunnelAndCheck();

        // Host and key come from the gb node in the API data, showing the selected server reached
        // the engine config.
        assertEquals("127.0.0.4", SignalHelper.getInstance().getVpnConfig().host);
        assertEquals("k-gb-lon", SignalHelper.getInstance().getVpnConfig().key);
        VpnHost.Tunnel tunnel = VpnHost.tunnel;
        // The tunnel is expected with MTU 1400, the app name as session, and the two DNS servers
        // in this order.
        assertEquals(1400, tunnel.config.mtu);
        assertEquals(main.getString(R.string.app_name), tunnel.config.session);
        assertEquals("[1.1.1.1, 8.8.8.8]", tunnel.config.dnsServers.toString());
        assertTrue(tunnel.config.disallowedApplications.containsAll(
                java.util.Arrays.asList("org.example.p2p", "org.example.chat")));
        // 60 bytes sent through the tunnel must show up as 60 in the first stat counter, which is
        // polled until it does.
        tunnel.send(new byte[60]);
        assertTrue(VpnHost.idleUntil(() -> SignalHelper.getInstance().getStat()[0] == 60, 5000));
        // The post-connect check is expected to have requested generate_204 from the API server.
        assertFalse(api.server.received("generate_204").isEmpty());
        assertTrue(vm.isConnected());
        assertEquals(main.getString(R.string.op_connected), main.vpnStatusView.connectButton.getText().toString());
        // A successful connect stores a non-empty last-connected record in preferences.
        assertTrue(VpnUtils.getString(app, null, "vpn_last_connected_info", "").length() > 0);
        assertTrue(AdTimer.getInstance().handler.hasMessages(AdTimer.MSG_CONNECT_AD)); // the after-connect ad
    }

    @Test
    public void failedCheckFallsBackToNextServer() throws Exception {
        // Its own data: New York has two nodes, and the user's pick among them is down.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/api/servers.json"))));
        data.getJSONArray("server").getJSONObject(0).put("down", true); // 127.0.0.2
        data.getJSONArray("server").getJSONObject(1).put("area", "New York"); // 127.0.0.3
        // The edited data goes to a temp file named by the api.data property; both only need to
        // live through ApiStandIn.start, and the finally clears them so later tests get the
        // default data.
        Path file = Files.createTempFile("servers", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        api.server.stop();
        System.setProperty("api.data", file.toString());
        try {
            api.server = ApiStandIn.start(app);
        } finally {
            System.clearProperty("api.data");
            Files.delete(file);
        }
        // Consent is granted before the tap, so the tap goes straight to connecting with no
        // consent screen.
        VpnHost.grantConsent();
        start(true);
        vm.selectMode = 1;
        for (ConnectionInfo c : vm.serverCandidates) if (c.node.host.equals("127.0.0.2")) vm.setCurrentServer(c);
        tap();
        VpnHost.runStartedServices(); // the engine can't reach the node: no tunnel
        assertTrue(VpnHost.idleUntil(() -> !SignalService.isConnected(), 5000));
        idleFor(800);
        assertTrue(VpnHost.idleUntil(() -> vm.mCurServer.node.host.equals("127.0.0.3")
                && shadowOf(app).peekNextStartedService() != null, 10000));
        tunnelAndCheck();
        assertEquals("127.0.0.3", SignalHelper.getInstance().getVpnConfig().host);
        // Both nodes tried are kept in usedServers.
        assertEquals(2, vm.usedServers.size());
    }

    @Test
    public void cancelWhileConnectingStopsToIdle() {
        VpnHost.grantConsent();
        start(true);
        tap();
        VpnHost.runStartedServices();
        assertTrue(VpnHost.idleUntil(() -> SignalHelper.getInstance().isConnecting(), 5000));
        // A tap while connecting opens connectDialog instead of starting again.
        tap();
        confirm(main.connectDialog);
        // The stop request answers on the main thread once the tunnel is down.
        assertTrue(VpnHost.idleUntil(() -> tunnelDown() && VpnManager.state == VpnState.IDLE, 5000));
        idleFor(1000); // the check that was due finds it cancelled
        // The late check must not move the state away from IDLE or bring the tunnel back.
        assertEquals(VpnState.IDLE, VpnManager.state);
        assertTrue(tunnelDown());
    }

    @Test
    public void disconnectStopsTunnelAndShowsReport() {
        VpnHost.grantConsent();
        start(true);
        tap();
        tunnelAndCheck();
        // The node's host is saved before disconnecting, since the report must carry it as
        // ipaddress.
        String host = vm.mCurServer.node.host;
        // A tap while connected opens disconnectDialog.
        tap();
        confirm(main.disconnectDialog);
        assertTrue(VpnHost.idleUntil(ConnectTest::tunnelDown, 5000));
        // The extra 100 ms lets the report activity start after the tunnel goes down.
        idleFor(100);
        assertEquals(VpnState.DISCONNECT, VpnManager.state);
        android.content.Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(DisconnectReportAcivity.class.getName(), report.getComponent().getClassName());
        assertEquals(host, report.getStringExtra("ipaddress"));
    }

    @Test
    public void connectTimesOutAsFail() throws Exception {
        VpnHost.grantConsent();
        start(true);
        // A listening socket on a free port that never answers: connections queue in its backlog
        // of 5, so the ping check hangs until the manager's own time-out.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            SettingsStore.getInstance().json.put("ping_url",
                    new JSONArray().put("http://127.0.0.1:" + silent.getLocalPort() + "/"));
            tap();
            VpnHost.runStartedServices();
            assertTrue(VpnHost.idleUntil(() -> SignalHelper.getInstance().isConnecting(), 5000));
            // Thirty seconds of looper time pass while the check is stuck, after which state must
            // be FAIL with the tunnel down.
            idleFor(30000);
            assertTrue(VpnHost.idleUntil(() -> VpnManager.state == VpnState.FAIL && tunnelDown(), 5000));
        }
        // After a time-out the ring returns to IDLE and the button offers retry.
        assertEquals(DashedCircularProgress.Status.IDLE, main.vpnStatusView.progressView.status);
        assertEquals(main.getString(R.string.op_retry), main.vpnStatusView.connectButton.getText().toString());
    }

    @Test
    public void everyServerFailingEndsFailWithTunnelDown() throws Exception {
        VpnHost.grantConsent();
        start(true);
        int closed;
        // The port is bound and closed at once, so every connection to it is refused and each
        // node's check fails quickly.
        try (ServerSocket s = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        SettingsStore.getInstance().json.put("ping_url", new JSONArray().put("http://127.0.0.1:" + closed + "/"));
        tap();
        // Each round runs the services started by the latest fallback and moves 100 ms, so every
        // node gets its own attempt until the manager gives up with FAIL.
        assertTrue(VpnHost.idleUntil(() -> {
            VpnHost.runStartedServices();
            idleFor(100);
            return VpnManager.state == VpnState.FAIL;
        }, 20000));
        // FAIL is only reached after every candidate has been tried.
        assertEquals(vm.serverCandidates.size(), vm.usedServers.size());
        assertTrue(tunnelDown()); // no dead tunnel left holding the traffic
        assertEquals(main.getString(R.string.op_retry), main.vpnStatusView.connectButton.getText().toString());
    }

    @Test
    public void nonVipPremiumPickReconnectsOnFreeNode() {
        VpnHost.grantConsent();
        start(true);
        vm.selectMode = 1;
        // The first secondary server, picked by a user with no VIP status, makes the tap reconnect
        // instead of connecting to it.
        vm.setCurrentServer(vm.secondaryServers.get(0));
        tap();
        idleFor(200); // operation 107, then connect
        // The manager drops back to automatic mode and connects a free node, and that node's host
        // is the one in the engine config.
        assertEquals(0, vm.selectMode);
        assertFalse(vm.mCurServer.node.vip);
        assertEquals(VpnState.CONNECTING, VpnManager.state);
        assertEquals(vm.mCurServer.node.host, SignalHelper.getInstance().getVpnConfig().host);
    }

    @Test
    public void premiumNodeBuildsItsConfigWithoutAVipGroup() {
        start(true);
        vm.setCurrentServer(vm.secondaryServers.get(0)); // kept from an earlier list
        // With no VIP group in the config, building the config for a kept premium node must still
        // use that node's host.
        vm.serverConfig.vipGroup = null;
        assertEquals(vm.mCurServer.node.host, vm.buildVpnConfig(vm.createAuthInfo()).host);
    }

    @Test
    public void noCandidatesReportsNoConfig() {
        VpnHost.grantConsent();
        start(false);
        // With no sync there are no candidates: the tap ends in ERROR at once with the
        // services-invalid toast, and the engine never gets a config.
        tap();
        assertEquals(VpnState.ERROR, VpnManager.state);
        assertEquals(main.getString(R.string.label_services_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(null, SignalHelper.getInstance().getVpnConfig()); // no tunnel asked for
    }
}
