/*
 * Syncs the server list on a background thread in a fixed order on each pass. It registers the
 * device when no UserAuth is saved, fetches the list, loads its cached "settings" into
 * SettingsStore and prefs, may look up IP info, pings the nodes, and hands the list to VpnManager
 * if one exists. The static isRunning and refreshPending flags, changed under the class lock, fold
 * overlapping start() calls into one extra manual pass. loadCache() fills VpnManager and
 * SettingsStore from the stored copies before any network answer.
 */
package app.vpn.client.core.server.sync;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.TextUtils;

import app.ad.ActivityFilter;
import app.ad.AdEligibilityChecker;
import app.base.VpnHelper;
import app.data.store.SettingsStore;
import app.server.cache.ServerCache;
import app.server.model.ServerResponse;
import app.server.model.UserAuth;
import app.vpn.manager.VpnManager;
import app.vpn.util.VpnUtils;
import app.vpn.util.net.HttpClient;

import java.util.Map;

import org.json.JSONObject;

/**
 * The server-list sync: registers the device once (UserAuth saved), fetches the server list, pings
 * its nodes through the engine, hands it to VpnManager (cache saved), keeps the settings that come
 * with it, stores the refresh result and sends operation 105 so the screens reload. One run at a
 * time: a request made during a run (refreshPending) runs right after it.
 */
public class DataSyncTask extends Thread {
    /**
     * Static, so they span every instance: at most one instance's thread runs sync passes at a
     * time.
     */
    public static volatile boolean isRunning;
    public static volatile boolean refreshPending;

    public Context context;
    /** A refresh the user asked for; its result goes to "vpn_service_manual_refresh_time". */
    public boolean manual;
    /** Look up the network's IP info once the list has come (the start-up sync). */
    public boolean lookupIp;

    public DataSyncTask(Context context, boolean manual) {
        this(context, manual, false);
    }

    public DataSyncTask(Context context, boolean manual, boolean lookupIp) {
        super("DataSyncTask");
        // Falls back to the given context when getApplicationContext() returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.manual = manual;
        this.lookupIp = lookupIp;
    }

    @Override
    public synchronized void start() {
        // The class lock is taken, not this instance's, because the flags are shared by all
        // instances.
        synchronized (DataSyncTask.class) {
            if (isRunning) {
                // This thread never starts. The running one sees the flag and does one more pass,
                // so any number of requests during a run collapse into that one pass.
                refreshPending = true;
                return;
            }
            isRunning = true;
        }
        super.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                sync();
                synchronized (DataSyncTask.class) {
                    // Cleared in the block that finds nothing pending, so no start() falls between.
                    if (!refreshPending) {
                        isRunning = false;
                        break;
                    }
                    // Only a refresh the user asked for is queued (ServicesActivity).
                    refreshPending = false;
                    // The extra pass runs as manual and without the IP lookup, whatever this
                    // instance was built with. For example, a start-up run with lookupIp true does
                    // its second pass with manual true and lookupIp false.
                    manual = true;
                    lookupIp = false;
                }
            }
        } catch (RuntimeException | Error e) {
            synchronized (DataSyncTask.class) {
                isRunning = false;
            }
            throw e;
        }
    }

    /** One sync; returns whether a server list arrived. */
    public boolean sync() {
        ServerResponse response = null;
        try {
            // A failed registration is not fatal: register returns null and the fetch still runs.
            if (ActivityFilter.getUserAuth(context) == null) register(context);
            response = VpnHelper.fetchVpnData(context, !manual);
            // A null response means no list came. This block is then skipped, but the refresh
            // result and the broadcast below still happen.
            if (response != null) {
                // fetchVpnData cached the answer as it came; its "settings" ride along with the list.
                String raw = VpnUtils.decodeValue(AdEligibilityChecker.getCachePath(context, "cache_server_1"));
                // An empty cache gives null settings, and nothing is stored. Invalid JSON throws
                // into the outer catch, which skips pinging and updateServers for this pass while
                // response stays non-null.
                JSONObject settings = TextUtils.isEmpty(raw) ? null : new JSONObject(raw).optJSONObject("settings");
                if (settings != null) {
                    SettingsStore.getInstance().load(settings);
                    // Stored as text so loadCache can restore it at the next start-up.
                    VpnUtils.saveString(context, null, "api_settings", settings.toString());
                }
                // The IP lookup goes where the API's settings point ("ip_api_url").
                if (lookupIp) VpnHelper.fetchIpInfo(context);
                try {
                    // Pinged with false, then true. Both calls share one catch, so if the first
                    // throws the second does not run.
                    VpnHelper.pingServers(context, response, false);
                    VpnHelper.pingServers(context, response, true);
                } catch (Throwable t) {
                    t.printStackTrace(); // no engine: the list is kept without delays
                }
                VpnManager manager = VpnManager.peekInstance();
                // Passes true, where loadCache passes false for the cached list. With no
                // VpnManager instance yet, this pass's list is not handed over.
                if (manager != null) manager.updateServers(response, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // fetchVpnData stores an automatic sync's result; a manual one's is stored here (MainActivity reads it).
        if (manual) ActivityFilter.saveRefreshResult(context, response != null, System.currentTimeMillis());
        // Sent whether or not a list came, so the screens reload after every pass.
        Intent intent = AdEligibilityChecker.operationIntent(context, 105);
        intent.putExtra("need_to_update_ui", true);
        context.sendBroadcast(intent);
        return response != null;
    }

    /**
     * Registers this device (ApiEndpoint.Activited) and saves the user id and token it is given,
     * and the HTTP status it got as "illegal".
     * Returns null when the API can't be reached or answers without them.
     */
    public static UserAuth register(Context context) {
        try {
            Map<String, String> params = VpnHelper.buildCommonParams(context);
            // ANDROID_ID may be empty. In that case an id from VpnUtils.generateId is sent
            // instead.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            params.put("dev_id", TextUtils.isEmpty(deviceId) ? String.valueOf(VpnUtils.generateId()) : deviceId);
            JSONObject json = new JSONObject(HttpClient.getInstance().fetchUrlWithParams(
                    ServerCache.buildUrl(ServerCache.ApiEndpoint.Activited), params, AdEligibilityChecker.getRequestHeader(context), null));
            UserAuth auth = new UserAuth();
            // getLong throws when either field is missing or not a number, which ends in the catch
            // and a null return.
            auth.userId = json.getLong("user_id");
            auth.userToken = json.getLong("user_token");
            ActivityFilter.saveUserAuth(context, auth);
            // 200 marks a successful registration and overwrites any earlier refusal code.
            VpnUtils.saveInt(context, null, "illegal", 200);
            return auth;
        } catch (Exception e) {
            e.printStackTrace();
            // The status the API refused it with (400: a blocked device; VpnManager.isBlocked).
            VpnUtils.saveInt(context, null, "illegal", VpnHelper.getErrorCode(e));
            return null;
        }
    }

    /**
     * The start-up fill: the cached server list and settings of the last sync, before the network
     * answers. Does nothing when nothing is cached.
     */
    public static void loadCache(Context context) {
        // Reads the same "cache_server_1" entry from which sync reads its settings.
        ServerResponse cached = VpnUtils.loadNodes(context, "cache_server_1");
        VpnManager manager = VpnManager.peekInstance();
        // Without a VpnManager instance the cached list is not applied, but the settings below
        // still load.
        if (cached != null && manager != null) manager.updateServers(cached, false);
        try {
            String settings = VpnUtils.getString(context, null, "api_settings", null);
            // Bad stored JSON is caught, so start-up goes on without settings.
            if (!TextUtils.isEmpty(settings)) SettingsStore.getInstance().load(new JSONObject(settings));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
