package com.garvira.skappmaster.fastvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ad.ActivityFilter;
import app.base.VpnHelper;
import app.vpn.util.VpnUtils;

/** J10: the three switches are saved at once and shown again on reopen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void switchesAreSavedAndRestored() {
        SettingActivity a = open();
        assertTrue(a.updatesSwitch.isChecked());
        assertTrue(a.notificationSwitch.isChecked());
        assertFalse(a.autoConnectSwitch.isChecked());

        a.updatesSwitch.setChecked(false);
        a.notificationSwitch.setChecked(false);
        a.autoConnectSwitch.setChecked(true);
        assertTrue(ActivityFilter.isUpdateShown(a)); // stored inverted: prompts suppressed
        assertFalse(ActivityFilter.isNetSpeedNotificationOn(a));
        assertEquals(0, VpnUtils.getInt2(a, null, "vpn_auto_connect_when_starts_1", -1));
        assertEquals("true", VpnHelper.getParams(a).get("enable"));
        a.finish();

        SettingActivity b = open();
        assertFalse(b.updatesSwitch.isChecked());
        assertFalse(b.notificationSwitch.isChecked());
        assertTrue(b.autoConnectSwitch.isChecked());
        b.autoConnectSwitch.setChecked(false);
        assertEquals(1, VpnUtils.getInt2(b, null, "vpn_auto_connect_when_starts_1", -1));
        assertFalse(((Switch) open().findViewById(com.garvira.skappmaster.fastvpn.R.id.setting_auto_connect_when_start)).isChecked());
    }
}
