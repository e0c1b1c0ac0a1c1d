/*
 * Reads and writes the app's persisted records through VpnUtils preferences, mostly as JSON text
 * that is parsed back on read. Install info is written once by init, and isNewUser calls init
 * first, so even a fresh store has a record to read. Connection bookkeeping pairs a single
 * start-time long with a ConnectionStats JSON that each connect, disconnect or failure reads,
 * changes and writes back. Recent network infos form a JSON array that is trimmed to the newest
 * entries on every save. Missing or malformed JSON falls back to defaults instead of throwing.
 */
package app.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.base.VpnHelper;
import app.server.model.UserAuth;
import app.stats.model.ConnectionStats;
import app.stats.model.InstallInfo;
import app.stats.model.RefreshStatus;
import app.vpn.util.VpnUtils;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's stored records, kept in the "veltazo" preferences through VpnUtils: install info,
 * the registered user, the connect start time, connect stats, refresh results and recent
 * network infos.
 */
public class ActivityFilter {
    public static final String KEY_INSTALL_INFO = "install_info";
    public static final String KEY_USER_AUTH = "user_auth";
    /** 0 while connecting, the connect time once connected, -1 after. */
    public static final String KEY_CONNECT_START = "vpn_connect_start_time";
    public static final String KEY_CONNECT_STATS = "vpn_connect_stats";
    public static final String KEY_REFRESH = "vpn_service_manual_refresh_time";
    public static final String KEY_NET_INFOS = "recent_net_infos";
    public static final int MAX_NET_INFOS = 5;

    /** Stores the install info on the first start. */
    public static void init(Context context) {
        // isEmpty covers both a missing key (the null default) and an empty stored string. Install
        // info is therefore written only once, and installTime keeps the first-start moment
        // afterwards.
        if (TextUtils.isEmpty(VpnUtils.getString(context, null, KEY_INSTALL_INFO, null))) {
            InstallInfo info = new InstallInfo();
            info.versionCode = VpnHelper.getVersionCode(context);
            info.installTime = System.currentTimeMillis();
            VpnUtils.saveString(context, null, KEY_INSTALL_INFO, info.toString());
        }
    }

    /** True within 24 hours of the first start. */
    public static boolean isNewUser(Context context) {
        init(context);
        try {
            // Because init runs first, the "" default matters only if nothing could be saved. An
            // empty or unparseable string throws JSONException, which counts as a new user.
            long installTime = new JSONObject(VpnUtils.getString(context, null, KEY_INSTALL_INFO, ""))
                    .getLong("installTime");
            // The user counts as new while VpnHelper.isExpired reports that the 24-hour window
            // starting at installTime has not yet passed.
            return !VpnHelper.isExpired(installTime, Calendar.HOUR_OF_DAY, 24);
        } catch (JSONException e) {
            // A record that lacks installTime also ends up here, because getLong throws for a
            // missing key, so a damaged install record keeps the user counted as new.
            return true;
        }
    }

    /** The UserAuth saved when the device registered, else null. */
    public static UserAuth getUserAuth(Context context) {
        String value = VpnUtils.getString(context, null, KEY_USER_AUTH, null);
        if (TextUtils.isEmpty(value)) return null;
        try {
            JSONObject json = new JSONObject(value);
            UserAuth auth = new UserAuth();
            // getLong throws when either field is missing or not numeric, so a partial record
            // yields null rather than a half-filled UserAuth.
            auth.userId = json.getLong("user_id");
            auth.userToken = json.getLong("user_token");
            return auth;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Saves the registered user; null forgets it. */
    public static void saveUserAuth(Context context, UserAuth auth) {
        String value = null;
        if (auth != null) {
            try {
                // Both ids are written as JSON numbers under the same keys that getUserAuth reads
                // back.
                value = new JSONObject().put("user_id", auth.userId).put("user_token", auth.userToken).toString();
            } catch (JSONException e) {
                // On a JSON error nothing is saved, and the previously stored value stays in
                // place.
                return;
            }
        }
        VpnUtils.saveString(context, null, KEY_USER_AUTH, value);
    }

    /**
     * Alias of getUserAuth; both names read the same key.
     */
    public static UserAuth getUserInfo(Context context) {
        return getUserAuth(context);
    }


    public static void setConnectTime(Context context, long time) {
        VpnUtils.saveLong(context, null, KEY_CONNECT_START, time);
    }

    /**
     * Defaults to -1 when nothing was ever stored, the same value that clearConnectState writes
     * after a failed connect.
     */
    public static long getStartTime(Context context) {
        return VpnUtils.getLong(context, null, KEY_CONNECT_START, -1L);
    }

    /**
     * saveStartTime, getConnectStartTime and setConnectStartTime are aliases; all of them share
     * KEY_CONNECT_START.
     */
    public static void saveStartTime(Context context, long time) {
        setConnectTime(context, time);
    }

    public static long getConnectStartTime(Context context) {
        return getStartTime(context);
    }

    public static void setConnectStartTime(Context context, long time) {
        setConnectTime(context, time);
    }

    public static ConnectionStats getConnectionStats(Context context) {
        ConnectionStats stats = new ConnectionStats();
        try {
            // A missing key gives "", which JSONObject rejects, so the first call returns a
            // ConnectionStats left at its defaults.
            JSONObject json = new JSONObject(VpnUtils.getString(context, null, KEY_CONNECT_STATS, ""));
            // The opt getters return 0 for absent fields, so a record written without one of them
            // still loads.
            stats.connDate = json.optLong("conn_date");
            stats.connSuccTime = json.optInt("conn_succ_time");
            stats.connFailTime = json.optInt("conn_fail_time");
            stats.connStatus = json.optInt("conn_status");
        } catch (JSONException e) {
            // nothing stored yet
        }
        return stats;
    }

    /** Records a connect (connected true, counted as a success) or a disconnect. */
    public static void setLastConnected(Context context, long time, boolean connected) {
        // Starts from the stored stats, so the success and failure counters accumulate across
        // connections.
        ConnectionStats stats = getConnectionStats(context);
        stats.connDate = time;
        stats.connStatus = connected ? 1 : 0;
        // Example: stored connSuccTime 4 and a connect at time T saves connDate T, connStatus 1
        // and connSuccTime 5. A later disconnect updates only the date and the status, so the
        // count stays 5.
        if (connected) stats.connSuccTime++;
        VpnUtils.saveString(context, null, KEY_CONNECT_STATS, stats.toString());
    }

    /**
     * Alias of setLastConnected.
     */
    public static void saveTimestamp(Context context, long time, boolean connected) {
        setLastConnected(context, time, connected);
    }

    /** A connect that failed: counted, and the start time cleared. */
    public static void clearConnectState(Context context) {
        ConnectionStats stats = getConnectionStats(context);
        // The failure is dated now, not by a time the caller passes in.
        stats.connDate = System.currentTimeMillis();
        stats.connStatus = 0;
        stats.connFailTime++;
        VpnUtils.saveString(context, null, KEY_CONNECT_STATS, stats.toString());
        // -1 marks that no connection is in progress, the same value getStartTime returns when
        // nothing is stored.
        setConnectTime(context, -1L);
    }

    /**
     * A timeout is recorded exactly like a failed connect.
     */
    public static void onConnectTimeout(Context context) {
        clearConnectState(context);
    }

    /** Stores the outcome of a server-list refresh as RefreshStatus JSON. */
    public static void saveRefreshResult(Context context, boolean success, long time) {
        RefreshStatus status = new RefreshStatus();
        status.success = success;
        status.refreshTime = time;
        // Each refresh overwrites the previous one, so only the last outcome is kept.
        VpnUtils.saveString(context, null, KEY_REFRESH, status.toString());
    }

    /** Adds the country and ISP the IP lookup found to the recent network infos. */
    public static void saveIpInfo(Context context, String countryCode, String isp) {
        JSONArray infos = getRecentNetInfos(context);
        JSONArray kept = new JSONArray();
        // Copies only the newest MAX_NET_INFOS - 1 entries, so adding the new one brings the array
        // to at most five. Example: with 7 stored, the start is max(0, 7 - 5 + 1) = 3, so entries
        // 3 to 6 are kept (four) and the new one makes five. With 2 stored, the start is 0 and
        // both are kept.
        for (int i = Math.max(0, infos.length() - MAX_NET_INFOS + 1); i < infos.length(); i++) {
            kept.put(infos.opt(i));
        }
        try {
            // The new entry is appended last, so the array stays oldest first; time is the moment
            // of saving.
            kept.put(new JSONObject().put("countryCode", countryCode).put("isp", isp)
                    .put("time", System.currentTimeMillis()));
        } catch (JSONException e) {
            // On a JSON error the stored array is left unchanged.
            return;
        }
        VpnUtils.saveString(context, null, KEY_NET_INFOS, kept.toString());
    }

    /** Oldest first; empty when none is stored. */
    public static JSONArray getRecentNetInfos(Context context) {
        try {
            // The "[]" default turns a missing key into an empty array; stored text that fails to
            // parse also comes back empty.
            return new JSONArray(VpnUtils.getString(context, null, KEY_NET_INFOS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public static boolean isUpdateShown(Context context) {
        // Defaults to false, so the update switch stays hidden until true is stored.
        return VpnUtils.getBoolean(context, null, "update_switch_show", false);
    }

    /**
     * Alias of isUpdateShown.
     */
    public static boolean isUpdateSwitchShow(Context context) {
        return isUpdateShown(context);
    }

    public static boolean isNetSpeedNotificationOn(Context context) {
        // Defaults to true, so the speed notification is on until it is turned off.
        return VpnUtils.getBoolean(context, null, "show_net_speed_notification", true);
    }

    public static boolean isTrackingEnabled(Context context) {
        return true;
    }

    public static boolean isAllowed(Activity activity) {
        // Any non-null activity passes.
        return activity != null;
    }

    // The calls below follow a map of event parameters that nothing sends on; there is no event to
    // store, so they do nothing. recordEvent's answer gates the plan and VIP checks.

    public static void resetState(Context context) {
    }

    /**
     * Always true, so this never blocks the plan and VIP checks it gates.
     */
    public static boolean recordEvent(Context context) {
        return true;
    }

    public static void apply(Context context) {
    }

    public static void commitParams(Context context) {
    }
}
