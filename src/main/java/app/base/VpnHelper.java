/*
 * Static helpers for a VPN client. They delete, read and write files, list installed apps that
 * request network access, and format byte counts and speed bands. They also build the string
 * parameter maps sent with events and turn server-list and version JSON into model objects. The
 * main data path starts in fetchVpnData, which builds a query from the cached IP lookup, fetches
 * the server list with HttpClient and parses it through parseVpnResponse, parseTunConfig,
 * parseServerList and parseServer; pingServers then measures latency for the nodes of a parsed
 * ServerResponse. The only state kept in this class is the lazily built sharedParams map;
 * everything else is read from or saved through ActivityFilter, AdEligibilityChecker, VpnUtils and
 * ServerCache.
 */
package app.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.garvira.skappmaster.fastvpn.R;
import com.veltazo.lib.SignalHelper;
import com.veltazo.lib.model.Ping;

import app.common.ActivityHelper;
import app.server.model.ServerGroup;
import app.server.model.ServerResponse;
import app.server.model.UserAuth;
import app.server.model.VersionInfo;
import app.server.error.ErrorDataException;
import app.server.cache.ServerCache;
import app.ad.ActivityFilter;
import app.ad.AdEligibilityChecker;
import app.vpn.util.VpnUtils;
import app.vpn.util.net.HttpClient;
import app.vpn.util.model.AppInfo;
import app.vpn.manager.model.ServerNode;
import app.vpn.manager.model.TunConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the class is used without an instance.
 */
public class VpnHelper {
    /**
     * Returns true when there is nothing to delete (empty path or missing file), so callers can
     * treat "already gone" as success.
     */
    public static boolean deletePath(String path) {
        boolean isSuccess = true;
        if (TextUtils.isEmpty(path)) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        // Something that exists but is neither a regular file nor a directory is reported as a
        // failure without being touched.
        if (!file.isDirectory()) {
            return false;
        }
        // Child deletions ignore their own results; a child that stays behind shows up only as a
        // failed delete of this directory below.
        for (File f : file.listFiles()) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deletePath(f.getAbsolutePath());
            }
        }
        // File.delete removes only empty directories, so the result is true only if every child
        // was removed first.
        boolean flag = file.delete();
        if (!flag) {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Scans every package the package manager reports, with MATCH_UNINSTALLED_PACKAGES included,
     * and keeps those whose manifest requests INTERNET. The app's own package is left out. Label
     * and icon are loaded for each kept app, so the cost grows with the number of installed apps.
     */
    public static List<AppInfo> getInternetApps(Context context) {
        List<AppInfo> result = new ArrayList();
        PackageManager pkgManager = context.getPackageManager();
        if (pkgManager == null) {
            return result;
        }
        boolean isHasInternet;
        String[] permissions;
        for (ApplicationInfo info : pkgManager.getInstalledApplications(PackageManager.MATCH_UNINSTALLED_PACKAGES)) {
            isHasInternet = false;
            String packageName = info.packageName;
            try {
                // GET_PERMISSIONS fills requestedPermissions; it is null for an app that requests
                // none, which the null check below treats as no internet access.
                permissions = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                permissions = null;
            }
            if (permissions != null) {
                for (String ps : permissions) {
                    if (TextUtils.equals(ps, Manifest.permission.INTERNET)) {
                        isHasInternet = true;
                        break;
                    }
                }
            }
            // The own-package check keeps this VPN app out of its own list.
            if (isHasInternet && !TextUtils.equals(packageName, context.getPackageName())) {
                String appName = info.loadLabel(pkgManager).toString();
                Drawable icon = info.loadIcon(pkgManager);
                AppInfo model = new AppInfo();
                model.packageName = packageName;
                model.appName = appName;
                model.icon = icon;
                result.add(model);
            }
        }
        return result;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        PackageInfo packInfo;
        int versionCode = 0;
        try {
            packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Gives only the language part of the default locale, for example "en", and falls back to
     * "unknown" when it is empty.
     */
    public static String getSystemLanguage() {
        String language = Locale.getDefault().getLanguage();
        return TextUtils.isEmpty(language) ? "unknown" : language;
    }

    /**
     * Formats the current time as yyyyMMdd and parses it as an int, so any day gives an
     * eight-digit number that grows with the date. Any failure yields 0.
     */
    public static int getTodayDate() {
        int result = 0;
        try {
            long date = System.currentTimeMillis();
            String pattern = "yyyyMMdd";
            if (TextUtils.isEmpty(pattern)) {
                pattern = "yyyy-MM-dd HH:mm:ss";
            }
            String dateStr = "";
            try {
                // SimpleDateFormat here uses the device's default locale and time zone, so the day
                // is the local calendar day.
                dateStr = new SimpleDateFormat(pattern).format(Long.valueOf(date));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // parseInt on the still-empty string throws, and the outer catch turns that into a
                // return of 0.
                result = Integer.parseInt(dateStr);
                return result;
            }
            try {
                result = Integer.parseInt(dateStr);
            } catch (Exception e) {
                return result;
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Directories and empty paths count as not existing; only a regular file gives true.
     */
    public static boolean isExistingFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (!file.exists() || !file.isFile()) {
            return false;
        }
        return true;
    }

    /**
     * Adds calendarField2 units of calendarField1 to the stored time and reports whether that
     * moment is already past. For example, with Calendar.DAY_OF_MONTH and 7, a time on day 28
     * becomes day 35, which the lenient Calendar rolls into the next month. A time of 0 never
     * expires.
     */
    public static boolean isExpired(long time, int calendarField1, int calendarField2) {
        if (0 == time) {
            return false;
        }
        Calendar beforeCal = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        // A -1 in either argument skips the stored time and compares two calendars both taken from
        // the current clock.
        if (-1 == calendarField1 || -1 == calendarField2) {
            return beforeCal.before(calNow);
        }
        beforeCal.setTimeInMillis(time);
        beforeCal.set(calendarField1, beforeCal.get(calendarField1) + calendarField2);
        calNow.setTimeInMillis(System.currentTimeMillis());
        return beforeCal.before(calNow);
    }

    /**
     * Only the simple class name is kept, for example "SocketTimeoutException", not the message.
     */
    public static String getExceptionName(Exception e) {
        return e.getClass().getSimpleName();
    }

    /**
     * Starts from a fresh buildCommonParams map and adds "reason" (empty becomes "unknown") and
     * "http_error_code" as a string.
     */
    public static Map<String, String> buildErrorParams(Context ctx, int httpErrorCode, String reason) {
        Map<String, String> params = buildCommonParams(ctx);
        if (TextUtils.isEmpty(reason)) {
            reason = "unknown";
        }
        params.put("reason", reason);
        params.put("http_error_code", String.valueOf(httpErrorCode));
        return params;
    }

    /**
     * Timeouts map to 1002 and refused connections to 1003. Any other exception is tried as a
     * numeric message, so a message of "404" gives 404. A non-numeric or null message makes
     * Integer.valueOf throw NumberFormatException, which leaves -1.
     */
    public static int getErrorCode(Exception e) {
        int errorCode = -1;
        if (e instanceof SocketTimeoutException) {
            errorCode = 1002;
        } else if (e instanceof ConnectException) {
            errorCode = 1003;
        } else {
            try {
                errorCode = Integer.valueOf(e.getMessage()).intValue();
            } catch (NumberFormatException e2) {
            }
        }
        return errorCode;
    }

    /** The shared params map: made once from buildCommonParams, then kept, so puts are not lost. */
    public static Map<String, String> sharedParams;

    /**
     * Method-level synchronization ensures only one map is ever built, and the synchronizedMap
     * wrapper serializes each later get or put across threads. Only the first caller's context
     * decides the initial values; later contexts are ignored.
     */
    public static synchronized Map<String, String> getParams(Context ctx) {
        if (sharedParams == null) {
            sharedParams = java.util.Collections.synchronizedMap(buildCommonParams(ctx));
        }
        return sharedParams;
    }

    /**
     * Each call returns a new HashMap, so callers can add keys without affecting one another. Any
     * Throwable from the lookups discards the partial map and returns an empty one.
     */
    public static Map<String, String> buildCommonParams(Context ctx) {
        Map<String, String> params = null;
        try {
            params = new HashMap();
            params.put("country", AdEligibilityChecker.getCountry(ctx));
            params.put("language", getSystemLanguage());
            params.put("net_type", VpnUtils.getNetworkType(ctx));
            params.put("isNewUser", String.valueOf(ActivityFilter.isNewUser(ctx)));
            params.put("vip", String.valueOf(ActivityHelper.isVip(ctx)));
            return params;
        } catch (Throwable th) {
            return new HashMap();
        }
    }

    /**
     * Returns null without any request when ActivityFilter has no UserAuth. Otherwise the result
     * is the parsed ServerResponse, or null when parsing fails or any exception is thrown.
     * Auto-refresh calls also record success or failure with a timestamp through
     * ActivityFilter.saveRefreshResult.
     */
    public static ServerResponse fetchVpnData(Context context, boolean isAutoRefresh) {
        ServerResponse result = null;
        UserAuth userAuth = ActivityFilter.getUserAuth(context);
        if (userAuth != null) {
            Map<String, String> params = buildCommonParams(context);
            ActivityFilter.resetState(context);
            try {
                // A missing IP lookup becomes an empty object, so isp_name is still sent as an
                // empty value and the optional isp_* fields are left out.
                JSONObject ispInfo = AdEligibilityChecker.getIpInfo(context);
                StringBuilder sbUrl = new StringBuilder();
                sbUrl.append(ServerCache.buildUrl(ServerCache.ApiEndpoint.Servers)).append("?");
                String simOperatorCode = "";
                try {
                    // getSimOperator gives the operator code of the SIM; any failure here, such as
                    // a missing telephony service, leaves it empty.
                    simOperatorCode = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
                } catch (Exception e) {
                }
                // Combines language and country, for example "en_US".
                String language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                if (ispInfo == null) {
                    ispInfo = new JSONObject();
                }
                sbUrl.append("isp_name=").append(Uri.encode(ispInfo.optString("org")));
                if (ispInfo.has("countryCode")) {
                    sbUrl.append("&isp_country=").append(Uri.encode(ispInfo.getString("countryCode")));
                }
                if (ispInfo.has("regionName")) {
                    sbUrl.append("&isp_region=").append(Uri.encode(ispInfo.getString("regionName")));
                }
                if (ispInfo.has("city")) {
                    sbUrl.append("&isp_city=").append(Uri.encode(ispInfo.getString("city")));
                }
                if (ispInfo.has("query")) {
                    sbUrl.append("&isp_ip=").append(Uri.encode(ispInfo.getString("query")));
                }
                sbUrl.append("&dev_imsi=").append(simOperatorCode).append("&dev_lang=").append(language);
                // The request carries the headers from AdEligibilityChecker.getRequestHeader;
                // network errors surface as exceptions handled by the outer catch.
                String responseData = HttpClient.getInstance().fetchUrl(sbUrl.toString(), AdEligibilityChecker.getRequestHeader(context));
                // parseVpnResponse returns null for an empty body or malformed JSON, which selects
                // the failure branch below.
                result = parseVpnResponse(responseData);
                if (result != null) {
                    // The raw body is stored only after it parsed, so the saved copy is always one
                    // that produced a ServerResponse.
                    AdEligibilityChecker.saveRawResponse(context, responseData);
                    params = buildCommonParams(context);
                    params.put("vpn_connected", String.valueOf(VpnUtils.isTunnelUp()));
                    ActivityFilter.resetState(context);
                    // Records the time of the last successful refresh under
                    // "vpn_refresh_succed_time".
                    VpnUtils.saveLong(context, null, "vpn_refresh_succed_time", System.currentTimeMillis());
                    JSONArray netInfos = ActivityFilter.getRecentNetInfos(context);
                    // With two or more recent network records, only the newest one is kept,
                    // wrapped in a one-element array and encrypted under "net_info".
                    if (netInfos != null && netInfos.length() > 0 && netInfos.length() >= 2) {
                        try {
                            JSONObject json = netInfos.getJSONObject(netInfos.length() - 1);
                            JSONArray jsonArray = new JSONArray();
                            jsonArray.put(json);
                            VpnUtils.saveString(context, null, "net_info", VpnUtils.encryptPayload(jsonArray.toString()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isAutoRefresh) {
                        ActivityFilter.saveRefreshResult(context, true, System.currentTimeMillis());
                    }
                } else {
                    try {
                        // A body that failed to parse is reported with code 1001 and the name of
                        // an ErrorDataException.
                        buildErrorParams(context, 1001, getExceptionName(new ErrorDataException("return error data！")));
                        ActivityFilter.resetState(context);
                        if (isAutoRefresh) {
                            ActivityFilter.saveRefreshResult(context, false, System.currentTimeMillis());
                        }
                    } catch (Exception e) {
                        buildErrorParams(context, getErrorCode(e), getExceptionName(e));
                        ActivityFilter.resetState(context);
                        return result;
                    }
                }
            } catch (Exception e) {
                // Any exception in the fetch or in reading the IP fields ends the call with null,
                // and auto-refresh calls also record a failed refresh.
                buildErrorParams(context, getErrorCode(e), getExceptionName(e));
                ActivityFilter.resetState(context);
                if (isAutoRefresh) {
                    ActivityFilter.saveRefreshResult(context, false, System.currentTimeMillis());
                }
                return null;
            }
            // Only the parse-failure path reaches this call; the exception path has already
            // returned and skips it.
            if (result == null) {
                ServerCache.nextServer();
            }
        }
        return result;
    }

    /**
     * With isVip the VIP group's nodes are used, and only when ActivityHelper also reports the
     * user as VIP; otherwise the default nodes are used. Returns false when there are no nodes, no
     * UDP ports or no pings to run. It returns true only when VpnUtils.hasPingResult finds a
     * result after testing.
     */
    public static boolean pingServers(Context context, ServerResponse serverData, boolean isVip) {
        if (serverData == null) {
            return false;
        }
        List<ServerNode> nodes = null;
        if (!isVip) {
            nodes = serverData.nodes;
        } else if (!ActivityHelper.isVip(context)) {
            return false;
        } else {
            ServerGroup vipData = serverData.vipGroup;
            if (vipData != null) {
                nodes = vipData.nodes;
            }
        }
        if (nodes == null) {
            return false;
        }
        int[] udpPorts = VpnUtils.getUdpPorts(serverData, isVip);
        if (udpPorts != null && udpPorts.length > 0) {
            List<Ping> list = VpnUtils.buildPings(serverData, isVip);
            if (list.size() > 0) {
                // testPing fills in the Ping objects in the list, which are then copied onto the
                // matching nodes.
                SignalHelper.getInstance().testPing(list, udpPorts, 3);
                for (Ping ping : list) {
                    // Walk the nodes until one matches this ping result
                    Iterator<ServerNode> iterator = nodes.iterator();
                    // applyPing returning true stops the walk, so each ping result is applied to
                    // at most one node.
                    while (iterator.hasNext() && !VpnUtils.applyPing(ping, iterator.next())) {
                    }
                }
                return VpnUtils.hasPingResult(list);
            }
        }
        return false;
    }

    /**
     * Compares strings, so only exactly "400" or "401" match; null gives false.
     */
    public static boolean isAuthError(String errorCode) {
        if (TextUtils.equals(errorCode, "400") || TextUtils.equals(errorCode, "401")) {
            return true;
        }
        return false;
    }

    /**
     * Fetches the IP lookup URL from SettingsStore's "ip_api_url" setting, with a built-in default
     * when that key is absent. Returns null when the body is not valid JSON. Returns the parsed
     * object in every other case, even when it is not saved.
     */
    public static JSONObject fetchIpInfo(Context ctx) {
        JSONObject json = null;
        Map<String, String> params = buildCommonParams(ctx);
        ActivityFilter.resetState(ctx);
        try {
            json = new JSONObject(HttpClient.getInstance().fetchUrlWithParams(app.data.store.SettingsStore.getInstance().json.optString("ip_api_url", "http://ip-api.com/json"), null, null, null));
            try {
                // A missing "status" key throws from getString and returns the object unsaved.
                // Only a "success" status stores the encrypted copy, the country code and the ISP.
                if (json.length() > 0 && json.getString("status").equals("success")) {
                    VpnUtils.saveEncrypted(AdEligibilityChecker.getStoragePath(ctx, "isp_info"), json.toString());
                    String countryCode = json.optString("countryCode");
                    String isp = json.optString("isp");
                    VpnUtils.saveString(ctx, null, "ip_api_country_code", json.optString("countryCode"));
                    ActivityFilter.saveIpInfo(ctx, countryCode, isp);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return json;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return json;
        }
        if (json.length() <= 0) {
            params = buildCommonParams(ctx);
            ActivityFilter.resetState(ctx);
        } else {
            params = buildCommonParams(ctx);
            ActivityFilter.resetState(ctx);
        }
        return json;
    }

    /**
     * Divides by 1024 whenever the value is above 900, so the unit changes before four digits
     * appear. For example, 1,000,000 bytes gives 976.56 KB, which is above 900, so it becomes
     * 0.954 MB and prints as " 0.95" followed by the MB unit string. Negative sizes are formatted
     * by magnitude and the sign is put back at the end.
     */
    public static String formatBytes(Context ctx, long size, boolean showSpeedUnit) {
        boolean isNeg = size < 0;
        float result = isNeg ? (float) (-size) : (float) size;
        int unit = showSpeedUnit ? R.string.unit_speed_byte : R.string.unit_b;
        long div = 1;
        if (result > 900.0f) {
            unit = showSpeedUnit ? R.string.unit_speed_kb : R.string.unit_kb;
            result /= 1024.0f;
            div = 1024;
        }
        if (result > 900.0f) {
            unit = showSpeedUnit ? R.string.unit_speed_mb : R.string.unit_mb;
            result /= 1024.0f;
            div = 1048576;
        }
        if (result > 900.0f) {
            unit = showSpeedUnit ? R.string.unit_speed_gb : R.string.unit_gb;
            result /= 1024.0f;
            div = 1073741824;
        }
        if (result > 900.0f) {
            unit = showSpeedUnit ? R.string.unit_speed_tb : R.string.unit_tb;
            result /= 1024.0f;
            div = 1099511627776L;
        }
        if (result > 900.0f) {
            unit = showSpeedUnit ? R.string.unit_speed_pb : R.string.unit_pb;
            result /= 1024.0f;
            div = 1125899906842624L;
        }
        String format = "%.0f";
        // div only records whether any division happened. Raw byte counts always print as whole
        // numbers; scaled values below 1 get two decimals, below 10 one decimal, and 10 or more
        // none. For example, 5000 bytes gives 4.88 KB, printed as "4.9".
        if (div != 1 && result < 100.0f) {
            if (result < 1.0f) {
                format = "%.2f";
            } else if (result < 10.0f) {
                format = "%.1f";
            }
        }
        // String.format uses the default locale here, so the decimal separator follows the device
        // settings; the result starts with a space.
        return String.format(" %s %s", new Object[]{String.format(format, new Object[]{Float.valueOf(isNeg ? -result : result)}), ctx.getResources().getString(unit)});
    }

    /**
     * The parent is the text before the last separator. A path with no separator, or one whose
     * only separator is the first character such as "/a", gives an empty parent and returns false.
     * An existing directory returns true; otherwise the result of mkdirs is returned, which is
     * false if a file already has that name.
     */
    public static boolean createParentDirs(String filePath) {
        String parentPath = null;
        if (!TextUtils.isEmpty(filePath)) {
            int index = filePath.lastIndexOf(File.separator);
            if (-1 == index) {
                parentPath = "";
            } else {
                parentPath = filePath.substring(0, index);
            }
        }
        if (TextUtils.isEmpty(parentPath)) {
            return false;
        }
        File parent = new File(parentPath);
        if (parent.exists() && parent.isDirectory()) {
            return true;
        }
        return parent.mkdirs();
    }

    /**
     * Returns null when the path is not a regular file. Lines are joined with "\r\n" and there is
     * no trailing break, so the original line endings are not kept. Read errors, including an
     * unknown charset name, are rethrown as RuntimeException.
     */
    public static StringBuilder readFile(String filePath, String charset) {
        File file = new File(filePath);
        StringBuilder fileContent = new StringBuilder("");
        if (!file.isFile()) {
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
            boolean firstLine = true;
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (!firstLine) {
                    fileContent.append("\r\n");
                }
                firstLine = false;
                fileContent.append(line);
            }
            reader.close();
            return fileContent;
        } catch (IOException ex) {
            throw new RuntimeException("IOException occurred. ", ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        }
    }

    /**
     * "tun_mtu" is required; without it or with a non-numeric value the whole config is null. The
     * "dns_server", "udp" and "tcp" arrays are optional, and a missing or empty array leaves its
     * field null rather than an empty list.
     */
    public static TunConfig parseTunConfig(JSONObject json) {
        if (json == null || json.length() <= 0) {
            return null;
        }
        try {
            TunConfig config = new TunConfig();
            config.mtu = json.getInt("tun_mtu");
            JSONArray dnsServers = json.optJSONArray("dns_server");
            ArrayList<String> ds = null;
            if (dnsServers != null && dnsServers.length() > 0) {
                ds = new ArrayList();
                for (int i = 0; i < dnsServers.length(); i++) {
                    ds.add(dnsServers.getString(i));
                }
            }
            config.dnsServers = ds;
            JSONArray udpPorts = json.optJSONArray("udp");
            ArrayList<Integer> udp = null;
            if (udpPorts != null && udpPorts.length() > 0) {
                udp = new ArrayList();
                // A single non-integer port makes getInt throw, which discards the whole config
                // instead of skipping the entry.
                for (int i = 0; i < udpPorts.length(); i++) {
                    udp.add(Integer.valueOf(udpPorts.getInt(i)));
                }
            }
            config.udpPorts = udp;
            JSONArray tcpPorts = json.optJSONArray("tcp");
            ArrayList<Integer> tcp = null;
            if (tcpPorts != null && tcpPorts.length() > 0) {
                tcp = new ArrayList();
                for (int i = 0; i < tcpPorts.length(); i++) {
                    tcp.add(Integer.valueOf(tcpPorts.getInt(i)));
                }
            }
            config.tcpPorts = tcp;
            return config;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Elements that parseServer rejects are dropped silently. An element that is not a JSON object
     * throws here and makes the whole list null.
     */
    public static List<ServerNode> parseServerList(JSONArray json) {
        if (json == null || json.length() <= 0) {
            return null;
        }
        try {
            List<ServerNode> list = new ArrayList();
            for (int i = 0; i < json.length(); i++) {
                ServerNode node = parseServer(json.getJSONObject(i));
                if (node != null) {
                    list.add(node);
                }
            }
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "load", "obs_key", "ip" and "country" are required, and a missing one gives null. The other
     * keys default: area to "", is_bt and is_vip to false, is_running to true, both ping fields to
     * Ping.INVALID_PING, and obs_algo to 0.
     */
    public static ServerNode parseServer(JSONObject json) {
        if (json == null || json.length() <= 0) {
            return null;
        }
        try {
            ServerNode node = new ServerNode();
            node.load = json.getInt("load");
            node.key = json.getString("obs_key");
            node.area = json.optString("area", "");
            node.host = json.getString("ip");
            node.supportBt = json.optBoolean("is_bt", false);
            node.vip = json.optBoolean("is_vip", false);
            node.isRunning = json.optBoolean("is_running", true);
            node.countryCode = json.getString("country");
            node.pingDelay = json.optInt("pingDelay", Ping.INVALID_PING);
            node.randomPing = json.optInt("randomPing", Ping.INVALID_PING);
            node.algo = json.optInt("obs_algo", 0);
            return node;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The "vip" object is optional. When it is present and non-empty, it must hold a "config"
     * object and a "server" array, or the whole response is null. The top-level "config" and
     * "server" are optional and become null fields when missing.
     */
    public static ServerResponse parseVpnResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            ServerResponse serverResponse = new ServerResponse();
            JSONObject responseJson = new JSONObject(response);
            JSONObject vipJson = responseJson.optJSONObject("vip");
            ServerGroup vipGroup = null;
            if (vipJson != null && vipJson.length() > 0) {
                vipGroup = new ServerGroup();
                vipGroup.config = parseTunConfig(vipJson.getJSONObject("config"));
                Log.e("kkkkkkkkkkkkkkk", ".......toConfigModel(optJSONObject.getJSONObject(\"config\")...." + parseTunConfig(vipJson.getJSONObject("config")));
                vipGroup.nodes = parseServerList(vipJson.getJSONArray("server"));
            }
            serverResponse.vipGroup = vipGroup;
            Log.e("kkkkkkkkkkkkkkk", ".......vipResponse...." + vipGroup);
            serverResponse.defaultConfig = parseTunConfig(responseJson.optJSONObject("config"));
            serverResponse.nodes = parseServerList(responseJson.optJSONArray("server"));
            return serverResponse;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * "app_ver_name", "app_ver_code" and "app_ver_min" are required, and a missing one gives null.
     * optString leaves desc and createTime as "" when absent.
     */
    public static VersionInfo parseVersionInfo(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            VersionInfo versionInfo = new VersionInfo();
            versionInfo.name = json.getString("app_ver_name");
            versionInfo.code = json.getInt("app_ver_code");
            versionInfo.minCode = json.getInt("app_ver_min");
            versionInfo.desc = json.optString("desc");
            versionInfo.createTime = json.optString("create_time");
            return versionInfo;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Empty content returns false and leaves the file untouched. With append false an existing
     * file is overwritten. The result of createParentDirs is not checked; if the parent still does
     * not exist, the FileWriter constructor fails.
     */
    public static boolean writeFile(String filePath, String content, boolean append) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        FileWriter writer;
        try {
            createParentDirs(filePath);
            writer = new FileWriter(filePath, append);
        } catch (IOException ex) {
            throw new RuntimeException("IOException occurred. ", ex);
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
        try {
            try {
                writer.write(content);
                writer.close();
                return true;
            } catch (IOException ex) {
                throw new RuntimeException("IOException occurred. ", ex);
            } finally {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new RuntimeException("IOException occurred. ", e);
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            return false;
        }
    }

    /**
     * The value is bytes / 1024 / seconds. For example, bytes 10240 and seconds 1 give 10.0, which
     * falls in "5~10 kb/s".
     */
    public static String getSpeedRange(int seconds, long bytes) {
        // Each band excludes its lower bound and includes its upper bound, so exactly 5.0 gives
        // "0~5 kb/s" and 80.0 gives "60~80 kb/s". For example, 92,160 bytes over 1 second is 90.0,
        // which falls in "80~100 kb/s". Anything above 100 gives ">100 kb/s".
        float kbPerSecond = (((float) bytes) / 1024.0f) / ((float) seconds);
        if (kbPerSecond > 0.0f && kbPerSecond <= 5.0f) {
            return "0~5 kb/s";
        }
        if (kbPerSecond > 5.0f && kbPerSecond <= 10.0f) {
            return "5~10 kb/s";
        }
        if (kbPerSecond > 10.0f && kbPerSecond <= 20.0f) {
            return "10~20 kb/s";
        }
        if (kbPerSecond > 20.0f && kbPerSecond <= 30.0f) {
            return "20~30 kb/s";
        }
        if (kbPerSecond > 30.0f && kbPerSecond <= 40.0f) {
            return "30~40 kb/s";
        }
        if (kbPerSecond > 40.0f && kbPerSecond <= 50.0f) {
            return "40~50 kb/s";
        }
        if (kbPerSecond > 50.0f && kbPerSecond <= 60.0f) {
            return "50~60 kb/s";
        }
        if (kbPerSecond > 60.0f && kbPerSecond <= 80.0f) {
            return "60~80 kb/s";
        }
        if (!(kbPerSecond <= 80.0f) && !(kbPerSecond > 100.0f)) {
            return "80~100 kb/s";
        }
        return ">100 kb/s";
    }
}
