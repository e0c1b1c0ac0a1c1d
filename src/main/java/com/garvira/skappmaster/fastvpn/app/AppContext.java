/*
 * Tracks when the app goes to the background and, while the VPN is connected, queues delayed ad
 * events on one shared Handler. When the last activity stops, onLastActivityStopped records
 * backgroundTime, clears any pending messages and calls scheduleAdChecks, which posts message 0,
 * message 1 or both with the activity attached. When a message is delivered, handleMessage runs
 * sendRetentionEvent or sendStartEvent. Both of those check the VPN state again, because it can
 * change during the delay. onCreate sets the static instance, and onTerminate shuts down the
 * shared singletons.
 */
package com.garvira.skappmaster.fastvpn.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.common.ActivityHelper;
import app.data.store.SettingsStore;
import app.ad.ActivityFilter;
import app.ad.AdEligibilityChecker;
import app.ad.AdTimer;
import app.base.BaseApplication;
import app.base.ItemRegistry;
import lib.vpn.core.app.base.event.AdEventDispatcher;
import lib.vpn.core.app.base.event.AdFetchEvent;
import lib.vpn.core.app.base.event.AppOpenEvent;
import app.vpn.manager.VpnManager;
import app.vpn.client.core.server.sync.DataSyncTask;

import org.json.JSONObject;

public class AppContext extends BaseApplication {

    /**
     * Assigned in onCreate, so it is null until the application has been created.
     */
    public static AppContext instance;

    /**
     * Wall-clock milliseconds. onCreate resets it to 0, onLastActivityStopped overwrites it each
     * time, and checkActivityAd sets it only while it is still 0 or less.
     */
    public long backgroundTime;


    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message is dropped if its obj is not an Activity, or if that activity is already
            // finishing when the delayed message arrives.
            if (null != msg.obj && msg.obj instanceof Activity) {
                Activity activity = (Activity) msg.obj;
                if (activity.isFinishing()) return;
                boolean isConnected = VpnManager.peekInstance() != null && VpnManager.peekInstance().isConnected();
                try {
                    // Code 0 is the retention check, 1 the start event, 2 only touches the
                    // SettingsStore singleton, and 3 does nothing. Any Throwable is logged so that
                    // one failing message does not escape handleMessage.
                    switch (msg.what) {
                        case 0:
                            sendRetentionEvent();
                            break;
                        case 1:
                            sendStartEvent(activity.getApplicationContext());
                            break;
                        case 2:
                            SettingsStore.getInstance();
                            break;
                        case 3:
                            break;
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        }
    };

    @Override
    public void onLastActivityStopped(Activity activity) {
        backgroundTime = System.currentTimeMillis();
        if (ActivityFilter.isAllowed(activity)) {
            // Passing null clears every pending message on this handler, so repeated trips to the
            // background replace the earlier schedule instead of stacking duplicate events.
            this.handler.removeCallbacksAndMessages(null);
            scheduleAdChecks(activity);
        }
    }

    public void sendStartEvent(Context context) {

        VpnManager instance = VpnManager.peekInstance();
        // A start event needs a connected VPN and an eligible context at delivery time, not only
        // when it was scheduled.
        if (instance == null || !instance.isConnected()) return;

        if (!AdEligibilityChecker.isEligible(context)) return;
        AdEventDispatcher.getInstance().dispatch(new AppOpenEvent(context));
    }

    public void sendRetentionEvent() {
        VpnManager instance = VpnManager.peekInstance();
        if (instance == null) return;
        // The event is dispatched only when connected, in select mode 0, with a known server
        // config whose remaining value is negative. For example, remaining -1 dispatches an
        // AdFetchEvent for the config id, while remaining 0 or a null server or config returns.
        if (instance.isConnected() && instance.getSelectMode() == 0) {
            if (instance.getCurrentServer() == null || instance.getCurrentServer().config == null || instance.getCurrentServer().config.getRemaining() >= 0)
                return;
            AdEventDispatcher.getInstance().dispatch(new AdFetchEvent(instance.getCurrentServer().config.getId()));
        }
    }

    // Message 0 sends the retention event after 15 s, message 1 the start event after 30 s.
    public final void scheduleAdChecks(Activity activity) {
        VpnManager instance = VpnManager.peekInstance();
        if (null != instance && instance.isConnected()) {
            if (null != instance.getCurrentServer() && instance.getCurrentServer().config != null) {
                int remaining = instance.getCurrentServer().config.getRemaining();
                // The same negative-remaining test as sendRetentionEvent, applied here to decide
                // whether message 0 is queued at all.
                if (remaining < 0) {
                    Message retentionMessage = this.handler.obtainMessage(0);
                    retentionMessage.obj = activity;
                    this.handler.sendMessageDelayed(retentionMessage, 15000);
                }
            }
            // Eligibility is checked here and again in sendStartEvent, so message 1 is only queued
            // when it could currently succeed.
            if (AdEligibilityChecker.isEligible(activity)) {
                Message startMessage = this.handler.obtainMessage(1);
                startMessage.obj = activity;
                this.handler.sendMessageDelayed(startMessage, 30000);
            }
        }
    }

    public final void checkActivityAd(Activity activity) {
        if (!ActivityHelper.isExcluded(activity)) {
            // Only the first call after onCreate sets it; later calls keep the existing time.
            if (this.backgroundTime <= 0) {
                this.backgroundTime = System.currentTimeMillis();
            }
            // A failure while recording the activity is ignored, so the ad checks below still run.
            try {
                ActivityHelper.record(activity, null);
            } catch (Exception e) {
            }
            if (ActivityFilter.isAllowed(activity)) {
                SettingsStore.getInstance();
                if (VpnManager.peekInstance() != null && VpnManager.peekInstance().isConnected()) {
                    readBackSwitchConfig();
                }
            }
        }
    }

    public final void readBackSwitchConfig() {
        JSONObject adLimit = SettingsStore.getInstance().getAdLimit();
        if (adLimit != null) {
            JSONObject fullAd = adLimit.optJSONObject("full_ad");
            if (fullAd != null) {
                fullAd.optInt("back_switch_time", 60);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        this.backgroundTime = 0;
        // Uses getInstance with the application context, while the other methods use peekInstance
        // and treat a null result as not connected.
        VpnManager.getInstance(this).startSpeedTest();
        DataSyncTask.loadCache(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ItemRegistry.getInstance().release();
        AdTimer.getInstance().stop();
        AdEventDispatcher.getInstance().shutdown();
    }
}
