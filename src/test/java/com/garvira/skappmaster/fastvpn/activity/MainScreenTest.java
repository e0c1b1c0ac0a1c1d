/*
 * Checks MainActivity outside the connect path: AppService's net-speed foreground notification and
 * the setting that turns it off, the navigation drawer and its entries, the operation broadcasts
 * the activity handles, and the button, ring, counters and time labels for each VpnState.
 * Operations reach the activity as broadcasts built by send on the action
 * secure_handler_operation_on_mainactivity, each drained from the looper before the asserts. setUp
 * resets the VpnManager and AppService singletons and sets the installed version code to 5, the
 * value the update offers are compared with.
 */
package com.garvira.skappmaster.fastvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.libprogress.DashedCircularProgress;
import com.garvira.skappmaster.fastvpn.service.AppService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import app.ad.ActivityFilter;
import app.base.VpnHelper;
import app.common.ActivityHelper;
import app.server.model.UserAuth;
import app.vpn.client.core.helper.NotificationHolder;
import app.vpn.client.core.server.sync.DataSyncTask;
import app.vpn.manager.VpnManager;
import app.vpn.manager.VpnState;
import app.vpn.manager.model.ConnectionInfo;
import testsupport.ApiStandIn;
import testsupport.VpnHost;

/** The main screen: net-speed service, drawer, operation broadcasts, labels. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Runs a local API server for each test; op108PicksAServerAndConnects syncs its server list
     * from it.
     */
    @Rule
    public ApiStandIn api = new ApiStandIn();
    private Application app;
    private VpnManager vm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        VpnManager.instance = null;
        vm = VpnManager.getInstance(app);
        // Cleared so that AppService.instance can only be set by the service started in this test.
        AppService.instance = null;
        // With version code 5 installed, an offer with app_ver_code 5 is not newer and 6 is.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
    }

    @After
    public void tearDown() {
        VpnHost.reset();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An operation broadcast; for 101 the offer, for 106 a code. */
    private void send(int op, String extra) {
        // setPackage keeps delivery inside this app, so only its own receivers get the operation.
        Intent i = new Intent("secure_handler_operation_on_mainactivity").setPackage(app.getPackageName());
        i.putExtra("operation", op);
        // Operation 101 carries the offer JSON under updates; for 106 any non-null extra adds code
        // 1, and the extra's text itself is ignored, so send(106, "") and send(106, null) differ.
        if (op == 101) i.putExtra("updates", extra);
        if (op == 106 && extra != null) i.putExtra("code", 1);
        app.sendBroadcast(i);
        // idle(0) delivers the broadcast and runs what its receiver posts, without moving the
        // clock.
        idle(0);
    }


    /** DrawerLayout slides only while its views are drawn. */
    private static void settle(Activity a) {
        View root = a.getWindow().getDecorView();
        // The bitmap is at least 1 by 1, since the decor view may not be laid out and createBitmap
        // rejects a zero size.
        Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        // Sixty frames of 16 ms, about 960 ms, cover the drawer slide and the 400 ms close delay
        // of the entries.
        for (int i = 0; i < 60; i++) {
            idle(16);
            root.draw(new Canvas(bm));
        }
    }

    private static String text(Activity a, int id) {
        // Fails with a ClassCastException if id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void netSpeedNotificationFollowsTheSetting() {
        start();
        // MainActivity's start queued AppService; the first service run is expected to be it and
        // to register itself as instance.
        List<android.app.Service> started = VpnHost.runStartedServices();
        AppService service = (AppService) started.get(0);
        assertSame(service, AppService.instance);
        // After a second the service is in the foreground with a speed text containing B/s.
        idle(1000);
        ShadowService shadow = shadowOf(service);
        assertFalse(shadow.isForegroundStopped());
        assertTrue(shadow.getLastForegroundNotification().extras.getCharSequence("android.text").toString().contains("B/s"));

        // The settings screen's switch turns it off; the service keeps out of the foreground.
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.setting_notification_switch)).setChecked(false);
        // Three seconds let the switch's change reach the service, which must leave the foreground
        // and record it in NotificationHolder.
        idle(3000);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(NotificationHolder.getInstance().foregroundStopped);

        ((Switch) settings.findViewById(R.id.setting_notification_switch)).setChecked(true);
        idle(1000);
        assertFalse(shadow.isForegroundStopped());
        assertFalse(NotificationHolder.getInstance().foregroundStopped);
        settings.findViewById(R.id.tb_left_icon).performClick(); // BaseActivity's toolbar back
        assertTrue(settings.isFinishing());
    }

    @Test
    public void drawerOpensClosesAndItsEntriesOpenTheirScreens() {
        MainActivity a = start();
        View menu = a.findViewById(R.id.menu_left);
        menu.performClick();
        settle(a);
        assertTrue(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer and does not finish the activity.
        a.onBackPressed();
        settle(a);
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertFalse(a.isFinishing());

        menu.performClick();
        settle(a);
        a.findViewById(R.id.menu_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        settle(a); // entries close the drawer after 400 ms
        assertFalse(a.drawerLayout.isDrawerOpen(GravityCompat.START));

        // Each drawer entry starts its own screen: the server list, the privacy page as an https
        // VIEW intent, and the app list for result with request code 1001.
        a.findViewById(R.id.select_server).performClick();
        assertEquals(ServicesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.privacy).performClick();
        Intent privacy = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertTrue(privacy.getDataString().startsWith("https://"));
        a.findViewById(R.id.menu_vpn_setting).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult apps = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AppListActivity.class.getName(), apps.intent.getComponent().getClassName());
        assertEquals(1001, apps.requestCode);
    }

    @Test
    public void planLabelUpdateDialogAndReconnect() throws Exception {
        MainActivity a = start();
        assertEquals("Free", text(a, R.id.plan_name));
        // A saved UserAuth and VIP status with using_plan 1 change nothing until an operation
        // tells the screen to refresh.
        ActivityFilter.saveUserAuth(app, new UserAuth());
        ActivityHelper.saveVipStatus(app, true, new JSONObject("{\"using_plan\":1}"));
        send(106, null); // without a code: nothing to refresh
        assertEquals("Free", text(a, R.id.plan_name));
        // Operation 100 re-reads the plan: using_plan 1 shows Monthly, 2 shows Yearly after 106
        // with a code, and no VIP after 103 shows Free.
        send(100, null);
        assertEquals("Monthly", text(a, R.id.plan_name));
        ActivityHelper.saveVipStatus(app, true, new JSONObject("{\"using_plan\":2}"));
        send(106, "");
        assertEquals("Yearly", text(a, R.id.plan_name));
        ActivityHelper.saveVipStatus(app, false, null);
        send(103, null);
        assertEquals("Free", text(a, R.id.plan_name));

        // The update dialog: only for a newer version code; 102 closes it.
        String offer = "{\"app_ver_name\":\"2\",\"app_ver_code\":%d,\"app_ver_min\":1,\"desc\":\"<p>new</p>\"}";
        // An offer for code 5 equals the installed code, so no dialog helper is even created; 6 is
        // newer and shows the dialog.
        send(101, String.format(Locale.US, offer, 5));
        assertNull(a.updateDialogHelper);
        send(101, String.format(Locale.US, offer, 6));
        Dialog dialog = a.updateDialogHelper.dialog;
        assertTrue(dialog.isShowing());
        // Operation 102 dismisses the shown update dialog.
        send(102, null);
        assertFalse(dialog.isShowing());
        // "Don't show again" is kept: later offers stay hidden.
        ((android.widget.CheckBox) a.updateDialogHelper.contentView.findViewById(R.id.update_switch)).setChecked(true);
        send(101, String.format(Locale.US, offer, 7));
        assertFalse(dialog.isShowing());


        // 107 when not connected: a plain connect, which first asks for the VPN consent (19).
        send(107, null);
        idle(100);
        // Request code 19 is the VPN consent screen, the same one ConnectTest waits for.
        assertEquals(19, shadowOf(a).getNextStartedActivityForResult().requestCode);
        // Consent given with no server list: "no servers" and the retry look, no crash.
        VpnHost.grantConsent();
        // An empty intent with RESULT_OK is enough to count as consent given.
        shadowOf(a).receiveResult(new Intent(), Activity.RESULT_OK, null);
        idle(0);
        assertEquals(app.getString(R.string.label_services_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("Retry", a.vpnStatusView.connectButton.getText().toString());
    }

    @Test
    public void op108PicksAServerAndConnects() {
        // The server list is synced before the activity is built, so operation 108 has candidates
        // to pick from.
        assertTrue(new DataSyncTask(app, true).sync());
        MainActivity a = start();
        // Before any pick the country label shows the choose-server text.
        assertEquals(app.getString(R.string.choose_server), text(a, R.id.country_name));
        // Operation 108 picks a node in automatic mode, shows its country's display name and
        // starts a connect, which asks for consent since none was granted.
        send(108, null);
        ConnectionInfo picked = vm.mCurServer;
        assertNotNull(picked);
        assertEquals(0, vm.selectMode);
        assertEquals(new Locale("", picked.node.countryCode).getDisplayCountry(), text(a, R.id.country_name));
        assertEquals(19, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void buttonLabelRingAndCountersPerState() {
        MainActivity a = start();
        TextView button = a.vpnStatusView.connectButton;
        DashedCircularProgress ring = a.vpnStatusView.progressView;
        // Each setState is followed by idle(0) so the UI updates the manager posts have run before
        // the asserts.
        vm.setState(VpnState.CONNECTING);
        idle(0);
        assertEquals("Connecting…", button.getText().toString());
        // The ring is full while connecting.
        assertEquals(100f, ring.value, 0f);
        vm.setState(VpnState.FAIL);
        idle(0);
        assertEquals("Retry", button.getText().toString());
        assertEquals(DashedCircularProgress.Status.IDLE, ring.status);
        // On FAIL the ring goes back to IDLE with its last value at 0 and the area name stays
        // visible.
        assertEquals(0f, ring.lastValue, 0f);
        assertEquals(View.VISIBLE, a.vpnStatusView.areaNameView.getVisibility());
        assertEquals(1, a.failCount); // no recent manual refresh
        // A refresh result saved just now makes the next FAIL count in retryCount instead of
        // failCount.
        ActivityFilter.saveRefreshResult(app, true, System.currentTimeMillis());
        vm.setState(VpnState.FAIL);
        idle(0);
        assertEquals(1, a.retryCount);
        vm.setState(VpnState.ERROR);
        idle(0);
        assertEquals("Retry", button.getText().toString());
        vm.setState(VpnState.DISCONNECT);
        idle(0);
        assertEquals("Connect", button.getText().toString());
        // DISCONNECT shows Connect and resets the uptime to zero.
        assertEquals("00:00:00", a.vpnStatusView.connectTimeView.getText().toString());
        vm.setState(VpnState.IDLE);
        idle(0);
        assertEquals("Connect", button.getText().toString());
    }

    @Test
    public void uptimeTextAndReportDurationFormat() throws Exception {
        MainActivity a = start();
        long now = System.currentTimeMillis();
        // 90061000 ms is 90061 s, 25 h 1 min 1 s, and the uptime reads 25:01:01: hours are not
        // wrapped at 24.
        ActivityFilter.setConnectStartTime(app, now - 90061000L);
        a.vpnStatusView.updateTimeTask.run();
        assertEquals("25:01:01", a.vpnStatusView.connectTimeView.getText().toString());
        ActivityFilter.setConnectStartTime(app, now - 59000L);
        a.vpnStatusView.updateTimeTask.run();
        assertEquals("00:00:59", a.vpnStatusView.connectTimeView.getText().toString());
        // 25 * 1024 with a first argument of 1 falls in the 20~30 kb/s bucket.
        assertEquals("20~30 kb/s", VpnHelper.getSpeedRange(1, 25 * 1024L)); // the session's speed bucket

        ConnectionInfo info = new ConnectionInfo();
        // parseServer builds the node from the JSON keys ip, country, area, load and obs_key.
        info.node = VpnHelper.parseServer(new JSONObject("{\"ip\":\"127.0.0.5\",\"country\":\"de\",\"area\":\"\","
                + "\"load\":1,\"obs_key\":\"k\"}"));
        vm.setCurrentServer(info);
        // The report's duration comes from saveStartTime: 3661000 ms is 1 h 1 min 1 s, so contime
        // is 01:01:01.
        ActivityFilter.saveStartTime(app, System.currentTimeMillis() - 3661000L);
        a.vpnCallback.onStopping(); // the disconnect dialog
        idle(0);
        // ad_ok confirms the disconnect dialog, after which the report screen is started with the
        // current node's data.
        ShadowDialog.getLatestDialog().findViewById(R.id.ad_ok).performClick();
        idle(100);
        Intent report = shadowOf(a).getNextStartedActivity();
        assertEquals(DisconnectReportAcivity.class.getName(), report.getComponent().getClassName());
        assertEquals("01:01:01", report.getStringExtra("contime"));
        assertEquals(new Locale("", "de").getDisplayCountry(), report.getStringExtra("country"));
        assertEquals("127.0.0.5", report.getStringExtra("ipaddress"));
        // The flag extra is the drawable resource for the node's country code de.
        assertEquals(R.drawable.flag_de, report.getIntExtra("drawable", 0));
    }
}
