package com.garvira.skappmaster.fastvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.ad.ActivityFilter;
import app.base.VpnHelper;
import app.vpn.client.core.server.sync.DataSyncTask;
import app.vpn.manager.VpnManager;
import app.vpn.manager.VpnState;
import app.vpn.util.VpnUtils;
import standin.api.ApiServer;
import testsupport.ApiStandIn;
import testsupport.VpnHost;

/** Settings: the three switches are saved at once and shown again on reopen; auto-connect acts on the next start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs the full create, start and resume cycle, so the switches already show the stored values
     * when this returns.
     */
    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void switchesAreSavedAndRestored() {
        SettingActivity a = open();
        assertTrue(a.updatesSwitch.isChecked());
        assertTrue(a.notificationSwitch.isChecked());
        assertFalse(a.autoConnectSwitch.isChecked());

        // Each `setChecked` must persist at once: the assertions below read storage straight away,
        // with no pause or finish in between.
        a.updatesSwitch.setChecked(false);
        a.notificationSwitch.setChecked(false);
        a.autoConnectSwitch.setChecked(true);
        assertTrue(ActivityFilter.isUpdateShown(a)); // stored inverted: prompts suppressed
        assertFalse(ActivityFilter.isNetSpeedNotificationOn(a));
        // Auto-connect is kept as an int that is 0 when on and 1 when off; the -1 default would
        // show that nothing was written.
        assertEquals(0, VpnUtils.getInt(a, null, "vpn_auto_connect_when_starts_1", -1));
        assertEquals("true", VpnHelper.getParams(a).get("enable"));
        a.finish();

        // A second instance shows the flipped values, so they came from storage and not from the
        // first activity's views.
        SettingActivity b = open();
        assertFalse(b.updatesSwitch.isChecked());
        assertFalse(b.notificationSwitch.isChecked());
        assertTrue(b.autoConnectSwitch.isChecked());
        b.autoConnectSwitch.setChecked(false);
        assertEquals(1, VpnUtils.getInt(b, null, "vpn_auto_connect_when_starts_1", -1));
        // A third fresh screen confirms that switching auto-connect back off also survives a
        // rebuild.
        assertFalse(((Switch) open().findViewById(com.garvira.skappmaster.fastvpn.R.id.setting_auto_connect_when_start)).isChecked());
    }

    @Test
    public void autoConnectOnConnectsOnTheNextStartOnceItHoldsAList() {
        // Stored before the main screen exists, so it applies on that screen's start.
        open().autoConnectSwitch.setChecked(true);
        Application app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiStandIn.start(app);
        try {
            VpnHost.grantConsent();
            // Running animations would move the clock on every idle(): they end at once instead.
            ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale",
                    ReflectionHelpers.ClassParameter.from(float.class, 0f));
            // Cleared so that starting MainActivity builds a new manager, which reads the saved
            // auto-connect value.
            VpnManager.instance = null;
            Robolectric.buildActivity(MainActivity.class).setup();
            assertEquals(VpnState.IDLE, VpnManager.state); // no server list yet
            assertTrue(new DataSyncTask(app, false).sync()); // operation 105
            // Runs the posted work, which delivers the sync's broadcasts so the main screen can
            // react to them.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Index 1 is the broadcast sent right after the sync's own.
            assertEquals(108, sent.get(1).getIntExtra("operation", -1)); // after 105
            assertEquals(VpnState.CONNECTING, VpnManager.state);
        } finally {
            server.stop();
            // Forgets the services and singletons this start created, so later tests begin clean.
            VpnHost.reset();
        }
    }
}
