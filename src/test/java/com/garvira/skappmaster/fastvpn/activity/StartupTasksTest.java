package com.garvira.skappmaster.fastvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.garvira.skappmaster.fastvpn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.ad.ActivityFilter;
import app.ad.AdEligibilityChecker;
import app.base.VpnHelper;
import app.common.ActivityHelper;
import app.net.task.UpdateChecker;
import app.server.model.UserAuth;
import app.vpn.client.core.base.task.ProfileLoadTask;
import app.vpn.util.VpnUtils;
import testsupport.ApiStandIn;
import testsupport.VpnHost;

/** What the main screen starts for a registered user: update offer, VIP status, referrer upload. */
@RunWith(RobolectricTestRunner.class)
public class StartupTasksTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();
    private Application app;

    /**
     * The auth has to be saved before `start()`, because the startup tasks read it when the main
     * screen is created.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UserAuth auth = new UserAuth();
        auth.userId = 1001;
        auth.userToken = 77;
        ActivityFilter.saveUserAuth(app, auth);
    }

    @After
    public void tearDown() {
        VpnHost.reset();
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void checksOnceADayAndOffersTheNewerVersion() throws Exception {
        MainActivity a = start();
        assertTrue(VpnHost.idleUntil(() -> a.updateDialogHelper != null && a.updateDialogHelper.dialog.isShowing(), 10000));
        // The check stores today's date value, which later starts on the same day compare against.
        assertEquals(VpnHelper.getTodayDate(), VpnUtils.getInt(app, null, "check_update_date", 0));
        Intent op = null;
        // The last broadcast carrying operation 101 wins; the `updates` extra holds the raw
        // version info.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (i.getIntExtra("operation", 0) == 101) op = i;
        assertEquals(2, VpnHelper.parseVersionInfo(op.getStringExtra("updates")).code);

        start(); // the same day: no second check
        Thread.sleep(300);
        assertEquals(1, api.server.received("v2/version/").size());

        api.server.stop(); // a failed check leaves the day open
        // Stores a value unlike today's so the check runs; because it then fails, the stored value
        // must stay as set.
        VpnUtils.saveInt(app, null, "check_update_date", 20171103);
        assertFalse(new UpdateChecker(app).check());
        assertEquals(20171103, VpnUtils.getInt(app, null, "check_update_date", 0));
    }

    @Test
    public void vipStatusStoredAndPlanLabel() throws Exception {
        MainActivity a = start();
        // The stored success time is above 0 only after the VIP status query has answered.
        assertTrue(VpnHost.idleUntil(() -> VpnUtils.getLong(app, null, "vip_status_query_success_time", 0L) > 0, 10000));
        assertFalse(ActivityHelper.isVip(app)); // the billing stand-in answers unpaid
        assertEquals(a.getString(R.string.plan_free), ((TextView) a.findViewById(R.id.plan_name)).getText().toString());
        assertEquals(1, api.server.received("vip/v2/status/").size());

        api.server.setVipPaid(true); // the purchase return reloads the profile
        // Run directly, the profile reload queries again and now sees the paid state.
        new ProfileLoadTask().run();
        assertTrue(ActivityHelper.isVip(app));
    }

    @Test
    public void referrerStoredThenUploadedOnMainStart() throws Exception {
        String path = AdEligibilityChecker.getStoragePath(app, "referrer");
        // This referrer lacks `source`, so nothing is written to the referrer file.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads&uid=42"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse("a referrer missing a key is ignored", new File(path).exists());

        String referrer = "utm_source=ads&source=fb&uid=42";
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The file holds the referrer in encoded form; `decodeValue` reads it back to the exact
        // string sent.
        assertEquals(referrer, VpnUtils.decodeValue(path));

        start();
        // The file is deleted after a successful upload, so its absence marks the upload as done.
        assertTrue(VpnHost.idleUntil(() -> !new File(path).exists(), 10000));
        String upload = api.server.received("v2/invite/").get(0);
        assertTrue(upload, upload.contains("uid=42") && upload.contains("utm_source=ads") && upload.contains("source=fb"));
    }
}
