/*
 * Builds DisconnectReportAcivity with the extras MainActivity sends after a disconnect, checks
 * each lands in its view, then drives three RatingDialogs on it. A two-star rating must only thank
 * and start nothing; five stars open the store page for this package and raise the firsttime
 * count; four stars with no activity able to take the store intent must still close the dialog and
 * count. The last step finishes the screen through its toolbar button.
 */
package com.garvira.skappmaster.fastvpn.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garvira.skappmaster.fastvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import app.ui.dialog.RatingDialog;

/** The report screen after a disconnect and its rating: 4-5 stars open the store page and count, else thanks. */
@RunWith(RobolectricTestRunner.class)
public class ReportRatingTest {

    @Test
    public void reportShowsTheSessionAndRatingFollowsTheStars() {
        SplashActivity.ratingPopupShown = true; // keep the one-in-two dialog out of this run
        Intent extras = new Intent(RuntimeEnvironment.getApplication(), DisconnectReportAcivity.class)
                .putExtra("country", "Germany").putExtra("ipaddress", "127.0.0.3")
                .putExtra("contime", "00:01:05").putExtra("drawable", R.drawable.flag_de);
        // The intent's extras are what the activity reads in its create step.
        DisconnectReportAcivity a = Robolectric.buildActivity(DisconnectReportAcivity.class, extras).setup().get();
        assertEquals("Germany", a.countryText.getText().toString());
        assertEquals("127.0.0.3", a.ipAddressText.getText().toString());
        assertEquals("00:01:05", a.sessionTimeText.getText().toString());
        assertEquals(R.drawable.flag_de, shadowOf(a.flagImage.getDrawable()).getCreatedFromResId());
        assertTrue(a.getSupportActionBar() != null);

        RatingDialog low = new RatingDialog(a);
        low.show();
        // Showing the dialog takes a wake lock, which closing it must release.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Two stars then OK: a thanks toast, no activity started.
        low.findViewById(R.id.two_call_result_imageView).performClick();
        low.findViewById(R.id.tv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(low.isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Thanks for rating....", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        RatingDialog high = new RatingDialog(a);
        high.show();
        high.findViewById(R.id.five_call_result_imageView).performClick();
        // A star tap sets rating to that star's count.
        assertEquals(5, high.rating);
        high.findViewById(R.id.tv_ok).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals("market://details?id=" + a.getPackageName(), store.getDataString());
        // Each rating of four or more adds one to firsttime in the default preferences.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(a).getInt("firsttime", 0));

        // Robolectric now throws ActivityNotFoundException when nothing resolves an intent, so the
        // dialog must cope with a failed store launch and still close and count.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app here
        RatingDialog noStore = new RatingDialog(a);
        noStore.show();
        noStore.findViewById(R.id.four_call_result_imageView).performClick();
        noStore.findViewById(R.id.tv_ok).performClick();
        assertFalse(noStore.isShowing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(a).getInt("firsttime", 0));
        // Turned back off so the strict check does not reach later tests.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // The toolbar's ImageButton is its navigation button; clicking it must finish the screen.
        for (int i = 0; i < a.toolbar.getChildCount(); i++) {
            if (a.toolbar.getChildAt(i) instanceof android.widget.ImageButton) a.toolbar.getChildAt(i).performClick();
        }
        assertTrue(a.isFinishing());
    }
}
