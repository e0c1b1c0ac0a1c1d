/*
 * Robolectric tests of the ad areas on the disconnect report and settings screens, and of the
 * connect interstitial. The AdNetworks objects are told what to serve and count the requests and
 * shows they get. Before each test they are reset, and "firsttime" is set so the rating dialog
 * stays closed. Each screen is built, then the main looper is idled so the ad callbacks posted
 * during setup have run before the checks.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.AdIconView;
import com.garvira.skappmaster.fastvpn.R;
import com.garvira.skappmaster.fastvpn.activity.DisconnectReportAcivity;
import com.garvira.skappmaster.fastvpn.activity.SettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.ad.AdTimer;
import app.vpn.manager.VpnManager;
import standin.ads.AdNetworks;

/** A screen's ad area with the ad networks' stand-ins (the report shown after a disconnect). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The reset makes request and show counts start at zero in every test.
        AdNetworks.reset();
        // The rating dialog would open on every other visit; it is not under test here.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("firsttime", 1).commit();
    }

    private DisconnectReportAcivity openReport() {
        Intent intent = new Intent(app, DisconnectReportAcivity.class).putExtra("country", "Japan");
        DisconnectReportAcivity screen = Robolectric.buildActivity(DisconnectReportAcivity.class, intent).setup().get();
        // Idling runs the ad loads and callbacks queued during setup, so the checks see their
        // outcome.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void servedFacebookAdIsShown() {
        // Facebook gets a full ad, including an icon drawable.
        AdNetworks.FACEBOOK.serve("Cloud Notes", "Your notes everywhere", "Install", new ColorDrawable(Color.RED));
        DisconnectReportAcivity screen = openReport();

        assertEquals(View.VISIBLE, screen.bigAdContainer.getVisibility());
        assertEquals(View.VISIBLE, screen.nativeAdContainer.getVisibility());
        assertEquals("Cloud Notes", text(screen.contentLayout, R.id.native_ad_title));
        assertEquals("Your notes everywhere", text(screen.contentLayout, R.id.native_ad_body));
        assertEquals("Install", text(screen.contentLayout, R.id.native_ad_call_to_action));
        assertNotNull(((AdIconView) screen.contentLayout.findViewById(R.id.native_ad_icon)).getDrawable());
        // Google is never asked when Facebook serves.
        assertEquals(0, AdNetworks.GOOGLE.requests());
    }

    @Test
    public void settingsShowServedFacebookAd() {
        AdNetworks.FACEBOOK.serve("Cloud Notes", "Your notes everywhere", "Install", null);
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // isShown is true only when the container and all its parents are visible.
        assertTrue(screen.nativeAdContainer.isShown()); // the loading area it replaces is gone
        assertEquals("Cloud Notes", text(screen.bottomContainer, R.id.native_ad_title));
    }

    @Test
    public void googleFillsInWhenFacebookHasNone() {
        AdNetworks.GOOGLE.serve("Photo Print", null, "Open", null);
        DisconnectReportAcivity screen = openReport();

        // Facebook was asked once and had nothing, so Google's ad fills the placeholder and the
        // Facebook container stays gone.
        assertEquals(1, AdNetworks.FACEBOOK.requests());
        assertEquals(View.GONE, screen.nativeAdContainer.getVisibility());
        assertEquals(View.VISIBLE, screen.adPlaceholder.getVisibility());
        assertEquals("Photo Print", text(screen.adPlaceholder, R.id.ad_headline));
        assertEquals("Open", text(screen.adPlaceholder, R.id.ad_call_to_action));
        // Missing assets: no body keeps its room, no icon gives it up.
        assertEquals(View.INVISIBLE, screen.adPlaceholder.findViewById(R.id.ad_body).getVisibility());
        assertEquals(View.GONE, screen.adPlaceholder.findViewById(R.id.ad_app_icon).getVisibility());
    }

    @Test
    public void bothNetworksFailingHideTheAdArea() {
        DisconnectReportAcivity screen = openReport();

        // Each network was asked exactly once, with no retry, before the whole area was hidden.
        assertEquals(1, AdNetworks.FACEBOOK.requests());
        assertEquals(1, AdNetworks.GOOGLE.requests());
        assertEquals(View.GONE, screen.bigAdContainer.getVisibility());
        assertEquals(View.GONE, screen.adPlaceholder.getVisibility());
    }

    @Test
    public void offlineRequestsNoAd() {
        AdNetworks.FACEBOOK.serve("Cloud Notes", "Your notes everywhere", "Install", null);
        // With no active network, the screen asks neither network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        DisconnectReportAcivity screen = openReport();

        assertEquals(0, AdNetworks.FACEBOOK.requests());
        assertEquals(0, AdNetworks.GOOGLE.requests());
        assertEquals(View.GONE, screen.bigAdContainer.getVisibility());
    }

    @Test
    public void fastConnectGetsOneInterstitial() {
        AdNetworks.FACEBOOK.serve("Cloud Notes", "Your notes everywhere", "Install", null);
        // A start time of now makes this a fast connect.
        VpnManager.getInstance(app).connectStartTime = System.currentTimeMillis();
        AdTimer timer = AdTimer.getInstance();
        // Sends the connect-ad message straight to the timer's handler.
        timer.handler.sendMessage(timer.handler.obtainMessage(AdTimer.MSG_CONNECT_AD, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // A quick disconnect resumes the timer, but this connection has had its ad.
        timer.resumeAdTimer();
        // Eleven seconds of looper time let any timer-driven request fire; the counts below show
        // none did.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertEquals(1, AdNetworks.FACEBOOK.requests());
        assertEquals(1, AdNetworks.FACEBOOK.shown());
        // An empty pendingAds shows the one ad was shown and nothing else was queued.
        assertTrue(timer.pendingAds.isEmpty());
    }
}
