/*
 * Launch screen that records the screen height in a static field, initializes the Audience Network
 * SDK and starts work based on connectivity. Online, it starts a server data sync; offline, it
 * builds a 3-second countdown, and when connected it also loads a Facebook interstitial. Four
 * seconds after each resume it shows the interstitial if one has loaded, or otherwise finishes and
 * opens MainActivity; pausing cancels that pending check. The static ratingPopupShown flag is read
 * and set by DisconnectReportAcivity.
 */
package com.garvira.skappmaster.fastvpn.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.garvira.skappmaster.fastvpn.R;

import app.ads.callback.SplashInterstitialListener;
import app.ads.callback.SplashStartTask;
import app.vpn.util.VpnUtils;
import app.vpn.client.core.helper.CountdownTimerTask;
import app.vpn.client.core.server.sync.DataSyncTask;

public class SplashActivity extends AppCompatActivity implements View.OnClickListener, CountdownTimerTask.CountdownListener {

    public LinearLayout splashView;
    public CountdownTimerTask splashTimer;
    public InterstitialAd interstitialAd;
    public InterstitialAdListener interstitialListener;
    /**
     * Set by DisconnectReportAcivity when it opens the rating dialog; false until then.
     */
    public static boolean ratingPopupShown;
    /**
     * Display height in pixels, set in onCreate; other screens size views to a fifth of it, and it
     * is 0 before onCreate runs.
     */
    public static int screenHeight;
    /**
     * Runs the 4 s check that onResume posts; onPause drops it.
     */
    public final Handler startHandler = new Handler(Looper.getMainLooper());

    public SplashActivity() {
        // The handler is created but not kept.
        new Handler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which is why it comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fragment_splash);
        DisplayMetrics displaymetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenHeight = displaymetrics.heightPixels;


        // Registers the device key from resources as an Audience Network test device.
        AdSettings.addTestDevice(getResources().getString(R.string.Facebook_device_key));
        AudienceNetworkAds.initialize(this);
        AudienceNetworkAds.isInAdsProcess(this);
        splashView = findViewById(R.id.splash_view);
        VpnUtils.showView(splashView);
        initSplashFlow();
        splashView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Saved as true on every launch.
        VpnUtils.saveBoolean(this, null, "accept_gdpr", true);

        getApplicationContext();

        // SplashStartTask runs 50 ms later on the main thread with this activity.
        new Handler(Looper.getMainLooper()).postDelayed(new SplashStartTask(this), 50);
        // When initSplashFlow took the offline branch, splashTimer exists here, and its Ticker is
        // cancelled and cleared right after being started.
        if(splashTimer != null) {
            if(splashTimer != null && splashTimer.timer != null) {
                splashTimer.timer.cancel();
                splashTimer.timer = null;
            }
        }

        if (isNetworkConnected()) {
            interstitialAd = new InterstitialAd(this, getResources().getString(R.string.FB_INTERSTITIAL));
            interstitialListener = new SplashInterstitialListener(this);
            Log.e("llll.....", "...................fb_interstitial..............");
            // The listener is attached through the load config, and the listener object is kept in
            // a field.
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialListener).build());
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Each onResume posts a 4000 ms check and onPause drops it, so one is pending at most. A
        // loaded ad is shown; in every other case MainActivity is opened.
        startHandler.postDelayed(new Runnable() {

            @Override

            public void run() {
                Log.e("llll....", "...startact...........");

                if (isNetworkConnected() && interstitialAd != null) {
                    Log.e("llll....", "...startact.........interstitialAd.isAdLoaded() :: " + interstitialAd.isAdLoaded());
                    if (interstitialAd.isAdLoaded()) {
                        interstitialAd.show();
                    } else {
                        Log.e("llll....", "...startact......fhgsdhfghksdmfsefgkd.....");
                        openMainActivity();
                    }
                } else {
                    Log.e("llll....", "...startact...........");
                    openMainActivity();
                }

            }

        }, 4000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // removeCallbacksAndMessages(null) drops every pending post on this handler, so a later
        // onResume starts a fresh 4-second wait.
        startHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        // The interstitial and its listener would otherwise keep this activity alive.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, which counts as not
        // connected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        return isConnected;
    }


    /**
     * Online, it starts a DataSyncTask and, when "splash_start" still holds "0", saves the app's
     * versionCode there. For example, versionCode 25 is saved as "25", and later launches skip
     * this step. If the package lookup fails, "0" is saved again. Offline, it starts a countdown
     * task with this activity as its listener.
     */
    public void initSplashFlow() {
        if (VpnUtils.isNetworkAvailable(SplashActivity.this)) {
            new DataSyncTask(getApplicationContext(), false, true).start();
            String storedVersion = VpnUtils.getString(SplashActivity.this, null, "splash_start", "0");
            String value = "0";
            if (TextUtils.equals(storedVersion, value)) {
                //update sp
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    value = String.valueOf(pi.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                VpnUtils.saveString(SplashActivity.this, null, "splash_start", value);
            }
        } else {
            splashTimer = new CountdownTimerTask(3, 1);
            splashTimer.listener = this;
            if (splashTimer.timer != null) {
                splashTimer.timer.cancel();
                splashTimer.timer = null;
            }
            // Ticker takes milliseconds, so the task's second values are multiplied by 1000.
            splashTimer.timer = splashTimer.new Ticker(splashTimer.durationSeconds * 1000, splashTimer.intervalSeconds * 1000);
            splashTimer.timer.start();
        }
    }

    @Override
    public void onClick(View v) {

    }


    public void openMainActivity() {
        // finish() only marks the activity for closing, so startActivity from it still works after
        // that call.
        finish();
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
    }

}
