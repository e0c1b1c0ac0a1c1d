/*
 * Builds the low-priority, ongoing net-speed notification and creates its channel on Android O and
 * later. One shared holder carries the foregroundStopped flag between callers. getInstance() is
 * synchronized so concurrent first calls create only one holder.
 */
package app.vpn.client.core.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.garvira.skappmaster.fastvpn.R;

/**
 * Builds the net-speed notification and remembers whether its foreground state was stopped from
 * the settings screen.
 */
public class NotificationHolder {
    /** Id of the net-speed notification (the settings screen cancels this id before Android O). */
    public static final int NOTIFICATION_ID = -1;
    /**
     * The channel id is created once and reused, because build() checks for the channel before
     * creating it.
     */
    public static final String CHANNEL_ID = "net_speed";

    public static NotificationHolder instance;

    /** Set when the settings switch took the service out of the foreground. */
    public boolean foregroundStopped = false;

    public static synchronized NotificationHolder getInstance() {
        if (instance == null) {
            instance = new NotificationHolder();
        }
        return instance;
    }

    /** A silent, ongoing notification that opens the app when tapped. */
    public Notification build(Context context, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Created only on the first build; IMPORTANCE_LOW makes its notifications silent.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        // Null when the package has no launcher activity; the notification then has no tap action.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_fast_servers)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
        if (launch != null) {
            // FLAG_IMMUTABLE keeps the launch intent unchangeable, and Android S and later require
            // a mutability flag on every pending intent.
            builder.setContentIntent(android.app.PendingIntent.getActivity(context, 0, launch,
                    android.app.PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
