/*
 * Tests that the app list screen shows only installed packages that request INTERNET, and that its
 * switches feed the blacklist in VpnManager's config. install registers a package through
 * Robolectric's package manager, labelled with the last segment of its name. After a switch, the
 * manager and settings are rebuilt and synced so a config can be built from a real server.
 */
package com.garvira.skappmaster.fastvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.garvira.skappmaster.fastvpn.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.store.SettingsStore;
import app.vpn.client.core.server.sync.DataSyncTask;
import app.vpn.manager.VpnManager;
import testsupport.ApiStandIn;

/** Internet apps listed; a switched-off app is kept out of the next VPN config. */
@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    private static void install(Application app, String pkg, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // For example, org.example.chat gets the label chat.
        info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void switchedOffAppReachesTheBlackList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install(app, "org.example.chat", Manifest.permission.INTERNET);
        install(app, "org.example.notes");
        AppListActivity a = Robolectric.buildActivity(AppListActivity.class).setup().get();
        // Only chat requests INTERNET, so notes is left out.
        assertEquals(1, a.adapter.getCount());
        // populateItems lays out the rows so getChildAt can find them.
        shadowOf(a.listView).populateItems();
        assertEquals("chat", ((TextView) a.listView.getChildAt(0).findViewById(R.id.app_name)).getText().toString());

        a.listView.getChildAt(0).findViewById(R.id.app_switch).performClick();
        // Switching chat off sets RESULT_OK on the screen.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        a.finish();

        // A fresh manager and settings plus one sync provide a server to build a config from.
        VpnManager.instance = null;
        SettingsStore.instance = null;
        VpnManager vm = VpnManager.getInstance(app);
        assertTrue(new DataSyncTask(app, true).sync());
        vm.setCurrentServer(vm.serverCandidates.get(0));
        // The switched-off app now appears in the config's blacklist.
        assertTrue(vm.buildVpnConfig(vm.createAuthInfo()).blackList.contains("org.example.chat"));

        // Switched on again: saved at once, out of the next config.
        AppListActivity b = Robolectric.buildActivity(AppListActivity.class).setup().get();
        shadowOf(b.listView).populateItems();
        b.listView.getChildAt(0).findViewById(R.id.app_switch).performClick();
        // The same manager, with no new sync, already leaves chat out of the blacklist.
        assertFalse(vm.buildVpnConfig(vm.createAuthInfo()).blackList.contains("org.example.chat"));
    }
}
