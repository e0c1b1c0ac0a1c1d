/*
 * Stores and reads the VIP flag and the plan JSON the server returned, through VpnUtils
 * preferences, and gives the registered user's token from ActivityFilter. The dialog helpers act
 * only while the context is usable. An Activity must be neither finishing nor destroyed; any other
 * context only has to be non-null.
 */
package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import app.ad.ActivityFilter;
import app.server.model.UserAuth;
import app.vpn.util.VpnUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VIP status as the server last answered it (not VIP until then), and dialogs shown only while
 * their activity is alive.
 */
public class ActivityHelper {
    public static final String KEY_VIP = "vip_status";
    public static final String KEY_PLAN = "vip_plan_info";

    public static boolean isVip(Context context) {
        // Defaults to false, so the user counts as free until the server answers.
        return VpnUtils.getBoolean(context, null, KEY_VIP, false);
    }

    /** Stores the server's answer to the VIP status query and the time it succeeded. */
    public static void saveVipStatus(Context context, boolean vip, JSONObject planInfo) {
        VpnUtils.saveBoolean(context, null, KEY_VIP, vip);
        // A null plan stores null, and getPlanInfo then returns null.
        VpnUtils.saveString(context, null, KEY_PLAN, planInfo == null ? null : planInfo.toString());
        // The success time is written on every save, even when vip is false.
        VpnUtils.saveLong(context, null, "vip_status_query_success_time", System.currentTimeMillis());
    }

    /** The stored plan ("using_plan": 0 weekly, 1 monthly, 2 yearly, 3 daily), or null. */
    public static JSONObject getPlanInfo(Context context) {
        String value = VpnUtils.getString(context, null, KEY_PLAN, null);
        // Missing, empty or unparseable stored text all give null.
        if (TextUtils.isEmpty(value)) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The registered user's token, or null. */
    public static String getAccountToken(Context context) {
        UserAuth auth = ActivityFilter.getUserAuth(context);
        // The token is a long and is returned as decimal text.
        return auth == null ? null : String.valueOf(auth.userToken);
    }

    public static boolean isAlive(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    public static void showDialog(Context context, Dialog dialog) {
        // Skipped when the dialog is already showing or the activity is finishing or destroyed.
        if (dialog != null && !dialog.isShowing() && isAlive(context)) {
            dialog.show();
        }
    }

    public static void hideDialog(Context context, Dialog dialog) {
        // Dismissing likewise needs a live context; a dialog still showing on a dead activity is
        // not dismissed here.
        if (dialog != null && dialog.isShowing() && isAlive(context)) {
            dialog.dismiss();
        }
    }

    public static boolean isExcluded(Activity activity) {
        return false;
    }

    /** A visit has nothing to store. */
    public static void record(Activity activity, Object extra) {
    }
}
