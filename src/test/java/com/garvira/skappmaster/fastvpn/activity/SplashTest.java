package com.garvira.skappmaster.fastvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.vpn.client.core.server.sync.DataSyncTask;
import app.vpn.util.VpnUtils;
import standin.ads.AdNetworks;
import testsupport.ApiStandIn;

/** The splash screen, online (sync, interstitial) and offline (countdown). */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    @After
    public void tearDown() throws Exception {
        // Also waits up to 30 s (300 × 100 ms) for a background sync to end, so it can't carry
        // into the next test.
        AdNetworks.reset();
        for (int i = 0; i < 300 && DataSyncTask.isRunning; i++) Thread.sleep(100);
    }

    /**
     * Advances the main looper's clock by `ms` and runs every task that falls due within it.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Assumes an activity was started; the intent is consumed, so a second call sees the next one
     * or null.
     */
    private static String next(SplashActivity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void onlineSyncsShowsTheLoadedInterstitialThenOpensMain() throws Exception {
        // Queues a loaded Facebook interstitial for the splash to show.
        AdNetworks.FACEBOOK.serve("t", "b", "go", null);
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(a.splashTimer);
        assertEquals("1", VpnUtils.getString(a, null, "splash_start", "0")); // the manifest's versionCode
        // The sync runs on its own thread, so this polls real time for up to 10 s (200 × 50 ms).
        for (int i = 0; i < 200 && api.server.received("v2/server/").isEmpty(); i++) Thread.sleep(50);
        assertFalse("server sync started", api.server.received("v2/server/").isEmpty());

        // At 3.9 s of looper time nothing has opened yet, while by 4.1 s the ad has been shown and
        // main opened.
        idle(3900);
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(200);
        assertEquals(1, AdNetworks.FACEBOOK.shown());
        assertEquals(MainActivity.class.getName(), next(a)); // after the ad is dismissed
    }

    @Test
    public void onlyTheLastResumeOpensMainAndLeavingCancelsIt() {
        org.robolectric.android.controller.ActivityController<SplashActivity> c =
                Robolectric.buildActivity(SplashActivity.class).setup();
        // The pause and resume happen 2 s in; 5 s later exactly one start must have happened, so
        // the earlier pending start was dropped.
        idle(2000);
        c.pause().resume(); // e.g. a brief trip away
        idle(5000);
        assertEquals(MainActivity.class.getName(), next(c.get()));
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        c = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(1000);
        // After stop, 5 s pass with no start, so leaving cancels the pending start.
        c.pause().stop(); // backed out
        idle(5000);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void offlineCountsDownAndOpensMainWithoutAnAd() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without networks or an active network info the splash takes its offline path.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(a.interstitialAd);
        idle(60); // the start task runs the flow again: a 3 s countdown
        assertNotNull(a.splashTimer.timer);
        idle(3000);
        // After 3 s the countdown has cleared its timer; the start of main follows within another
        // second.
        assertNull(a.splashTimer.timer);
        idle(1000);
        assertEquals(MainActivity.class.getName(), next(a));
        assertEquals(0, AdNetworks.FACEBOOK.requests());
        // Offline leaves `splash_start` at its default, unlike the online run that stores the
        // version code.
        assertEquals("0", VpnUtils.getString(a, null, "splash_start", "0"));
    }
}
