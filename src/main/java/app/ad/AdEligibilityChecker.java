/*
 * Gathers helpers used around the network and ad code. They cover private file paths under
 * getFilesDir, the country to report, the header map attached to API calls, and ad eligibility
 * derived from VIP status. They also build the package-scoped operation broadcast for the main
 * screen. Preferences go through VpnUtils, the user fields come from ActivityFilter, and VIP
 * status comes from ActivityHelper.
 */
package app.ad;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.base.VpnHelper;
import app.common.ActivityHelper;
import app.server.model.UserAuth;
import app.vpn.util.VpnUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths of the app's private files, the country, request headers, ad eligibility and the
 * in-app operation broadcast.
 */
public class AdEligibilityChecker {
    public static final String ACTION_OPERATION = "secure_handler_operation_on_mainactivity";

    /** Absolute path of the private file name. */
    public static String getStoragePath(Context context, String name) {
        // Resolves the name against the app-private getFilesDir; no file is created here.
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    public static String getCachePath(Context context, String name) {
        // Cache files live in the same private directory; there is no separate cache location.
        return getStoragePath(context, name);
    }


    /** The country the IP lookup found, else the device locale's. */
    public static String getCountryCode(Context context) {
        String country = VpnUtils.getString(context, null, "ip_api_country_code", null);
        // A missing or empty lookup result falls back to the locale's country, which can itself be
        // an empty string.
        return TextUtils.isEmpty(country) ? Locale.getDefault().getCountry() : country;
    }

    public static String getCountry(Context context) {
        return getCountryCode(context);
    }

    /** The stored ip-api answer, or null. */
    public static JSONObject getIpInfo(Context context) {
        // decodeValue reads the isp_info file through VpnUtils. An empty result and text that is
        // not a JSON object both give null.
        String value = VpnUtils.decodeValue(getStoragePath(context, "isp_info"));
        if (TextUtils.isEmpty(value)) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Headers of API calls: the app version and the registered user, when there is one. */
    public static Map<String, String> getRequestHeader(Context context) {
        Map<String, String> headers = new HashMap<>();
        // The version code is sent as decimal text.
        headers.put("app_ver", String.valueOf(VpnHelper.getVersionCode(context)));
        headers.put("app_package", context.getPackageName());
        UserAuth auth = ActivityFilter.getUserAuth(context);
        // An unregistered device sends only the version and the package. The two user fields are
        // always added together or not at all.
        if (auth != null) {
            headers.put("user_id", String.valueOf(auth.userId));
            headers.put("user_token", String.valueOf(auth.userToken));
        }
        return headers;
    }

    /** Caches the server-list body where VpnUtils.loadNodes reads it. */
    public static void saveRawResponse(Context context, String body) {
        // Stored encrypted through VpnUtils.saveEncrypted in the private file cache_server_1.
        VpnUtils.saveEncrypted(getCachePath(context, "cache_server_1"), body);
    }

    /** Preference string of "veltazo", e.g. the alternative API bases api_2..api_4. */
    public static String getString(Context context, String key, String def) {
        return VpnUtils.getString(context, null, key, def);
    }

    /** Ads are for users without a paid plan. */
    public static boolean isEligible(Context context) {
        // isVip is false until the server answers the VIP query, so ads are eligible by default.
        return !ActivityHelper.isVip(context);
    }

    /** The in-app operation broadcast, for callers that add extras before sending it. */
    public static Intent operationIntent(Context context, int operation) {
        Intent intent = new Intent(ACTION_OPERATION);
        // setPackage keeps the broadcast inside the app, so only the app's own receivers get it.
        intent.setPackage(context.getPackageName());
        // Receivers read the code from the "operation" int extra.
        intent.putExtra("operation", operation);
        return intent;
    }

    /** Asks the main screen to run an operation (e.g. 107 reconnect). */
    public static void sendOperation(Context context, int operation) {
        context.sendBroadcast(operationIntent(context, operation));
    }

    /**
     * Same as sendOperation.
     */
    public static void check(Context context, int operation) {
        sendOperation(context, operation);
    }

    /** The ad SDKs refresh on their own; there is nothing stored to refresh. */
    public static void refreshAds(Context context, boolean force) {
    }
}
