/*
 * Shows a five-star rating dialog. Tapping a star sets the rating to that star's number and
 * redraws the stars. The OK button either opens the app's store page, for a rating of 4 or 5, or
 * simply thanks the user and closes. A high rating also raises a counter stored under the
 * "firsttime" key in the default shared preferences. A partial wake lock is taken in onCreate and
 * released in onStop, and every view and listener is wired up in onCreate.
 */
package app.ui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.skappmaster.fastvpn.R;

public class RatingDialog extends Dialog implements View.OnClickListener {

    public Context context;

    public RatingDialog(Context context) {
        super(context);
        this.context = context;
    }

    public TextView okView, notView;
    /**
     * Number of filled stars, from 1 to 5; it starts at 1, so one star is filled when the dialog
     * opens.
     */
    public int rating = 1;
    public ImageView star1, star2, star3, star4, star5;
    /**
     * Stars in left-to-right order; the elements stay null until onCreate fills them, so
     * updateStars cannot run earlier.
     */
    public ImageView[] starViews = new ImageView[5];
    public SharedPreferences prefs;
    /**
     * Value of the "firsttime" preference read in onCreate; a rating of 4 or 5 stores this value
     * plus one.
     */
    public int rateCount;
    public PowerManager.WakeLock wakeLock;

    /**
     * Fills the first rating stars and empties the rest: with rating 3, indices 0 to 2 get
     * ic_rate_fill and indices 3 and 4 get ic_rate.
     */
    public final void updateStars() {
        for (int i = 0; i < starViews.length; i++) {
            if (i < rating) starViews[i].setImageResource(R.drawable.ic_rate_fill);
            else starViews[i].setImageResource(R.drawable.ic_rate);
        }
    }

    /**
     * Maps each star's view id to its rating; clicks from any other view change nothing.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.one_call_result_imageView) {
            rating = 1;
            updateStars();
        } else if (v.getId() == R.id.two_call_result_imageView) {
            rating = 2;
            updateStars();
        } else if (v.getId() == R.id.three_call_result_imageView) {
            rating = 3;
            updateStars();
        } else if (v.getId() == R.id.four_call_result_imageView) {
            rating = 4;
            updateStars();
        } else if (v.getId() == R.id.five_call_result_imageView) {
            rating = 5;
            updateStars();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rate1);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; the lock is held until
        // onStop releases it.
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakeLock");
        wakeLock.acquire();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads 0 when the preference has never been written.
        rateCount = prefs.getInt("firsttime", 0);
        okView = (TextView) findViewById(R.id.tv_ok);
        notView = (TextView) findViewById(R.id.tv_not);

        star1 = (ImageView) findViewById(R.id.one_call_result_imageView);
        star2 = (ImageView) findViewById(R.id.two_call_result_imageView);
        star3 = (ImageView) findViewById(R.id.three_call_result_imageView);
        star4 = (ImageView) findViewById(R.id.four_call_result_imageView);
        star5 = (ImageView) findViewById(R.id.five_call_result_imageView);

        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

        starViews[0] = star1;
        starViews[1] = star2;
        starViews[2] = star3;
        starViews[3] = star4;
        starViews[4] = star5;
        // Draws the starting state, one filled star, since rating begins at 1.
        updateStars();

        // Not now closes the dialog without saving anything.
        notView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dismiss();
            }
        });

        okView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only 4 or 5 stars lead to the store; 1 to 3 just show the thanks toast and
                // close.
                if (rating > 3) {
                    Log.e("hhhh....", "rate click ::: " + " " + rateCount);
                    if (rating != 2) {
                        SharedPreferences.Editor editor = prefs.edit();
                        // commit writes synchronously, so the log below reads the new value; a
                        // stored 0 becomes 1.
                        editor.putInt("firsttime", rateCount + 1);
                        editor.commit();
                        Log.e("hhhh....", "rate +++ show ::: " + " " + prefs.getInt("firsttime", 0));
                    }

                    Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                    // A market URI naming this app's package. Without a handler, startActivity
                    // throws ActivityNotFoundException, which is caught so the toast and dismiss
                    // still run.
                    goToMarket.setData(Uri.parse(String.format("market://details?id=%s", context.getPackageName())));
                    try {
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(context, "Thanks for rating....", Toast.LENGTH_SHORT).show();
                    dismiss();

                } else {
                    Toast.makeText(context, "Thanks for rating....", Toast.LENGTH_SHORT).show();
                    dismiss();
                }

            }
        });

    }

    @Override
    public void onStop() {
        // The wake lock taken in onCreate is held only while the dialog shows.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onStop();
    }

}
