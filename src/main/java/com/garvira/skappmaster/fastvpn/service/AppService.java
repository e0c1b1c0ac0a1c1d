/*
 * Measures device-wide traffic once a second and, while the setting allows, shows the down and up
 * rates in a notification. onCreate takes the first counter snapshot. onStartCommand starts a
 * main-thread task that re-posts itself, and each tick of updateSpeed compares the counters with
 * the previous snapshot and then stores the new one. onDestroy removes the task and the foreground
 * notification, and the static instance is set only while the service is alive.
 */
package com.garvira.skappmaster.fastvpn.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;

import com.garvira.skappmaster.fastvpn.R;

import app.ad.ActivityFilter;
import app.base.VpnHelper;
import app.vpn.client.core.helper.NotificationHolder;

/**
 * Long-running app service started by the main screen. Once a second it measures the device's
 * download and upload speed and, while the "show_net_speed_notification" setting is on, shows it
 * in an ongoing notification (as a foreground service from Android O on).
 */
public class AppService extends Service {
    public static AppService instance;

    public Handler handler = new Handler(Looper.getMainLooper());
    public long lastRx;
    public long lastTx;
    public long lastTime;

    public Runnable speedTask = new Runnable() {
        @Override
        public void run() {
            updateSpeed();
            // The task re-posts itself, so it keeps running until removeCallbacks is called in
            // onStartCommand or onDestroy.
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Starting from the current totals makes the first tick report only the traffic of that
        // second, not everything since boot.
        lastRx = totalRx();
        lastTx = totalTx();
        lastTime = SystemClock.elapsedRealtime();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the task first means a repeated start command restarts the single chain instead
        // of adding a second one that would tick twice a second.
        handler.removeCallbacks(speedTask);
        handler.post(speedTask);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /** Speeds since the last tick; the notification only while the setting is on. */
    public void updateSpeed() {
        long now = SystemClock.elapsedRealtime();
        long rx = totalRx();
        long tx = totalTx();
        // Clamped to at least 1 ms, so two ticks in the same millisecond can't divide by zero.
        long elapsed = Math.max(now - lastTime, 1L);
        // Bytes per second, for example 250000 new bytes over 500 ms gives 250000 * 1000 / 500 =
        // 500000; a counter that went backwards counts as 0.
        long down = Math.max(rx - lastRx, 0L) * 1000L / elapsed;
        long up = Math.max(tx - lastTx, 0L) * 1000L / elapsed;
        // The snapshot moves on even when the notification is off, so turning the setting on later
        // shows the last second's rate.
        lastRx = rx;
        lastTx = tx;
        lastTime = now;
        if (!ActivityFilter.isNetSpeedNotificationOn(this)) {
            return;
        }
        NotificationHolder holder = NotificationHolder.getInstance();
        Notification notification = holder.build(this, getString(R.string.app_name),
                "\u2193" + VpnHelper.formatBytes(this, down, true)
                        + "   \u2191" + VpnHelper.formatBytes(this, up, true));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Calling startForeground on every tick with the same id both refreshes the
            // notification and keeps the service in the foreground.
            startForeground(NotificationHolder.NOTIFICATION_ID, notification);
            holder.foregroundStopped = false;
        } else {
            NotificationManagerCompat.from(this).notify(NotificationHolder.NOTIFICATION_ID, notification);
        }
    }

    /** TrafficStats answers -1 where unsupported; that counts as no traffic. */
    public static long totalRx() {
        return Math.max(TrafficStats.getTotalRxBytes(), 0L);
    }

    public static long totalTx() {
        return Math.max(TrafficStats.getTotalTxBytes(), 0L);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(speedTask);
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
