/*
 * Holds the state of one connectivity check: the urls to try, per-url results, the live requests,
 * and the finished and cancelled flags that PingCallback consults. VpnManager fills these public
 * fields and sends one PingRequest per url. Each request registers itself in requests and fails at
 * once when the tunnel is down. Configuration comes from SettingsStore's JSON.
 */
package app.base.ping;

import android.content.Context;

import com.veltazo.lib.SignalService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import app.data.store.SettingsStore;
import app.vpn.util.NetworkRequest;

/**
 * The connectivity check after the tunnel comes up (driven by VpnManager.ConnectAttempt): one
 * PingRequest per "ping_url"; the first answer ends the check as connected, and when all fail the
 * listener hears onConnectFailed (see PingCallback).
 */
public class PingTester {
    /**
     * Used for both the connect and the read timeout, and by PingLoader as well.
     */
    public static final int TIMEOUT_MS = 10000;

    public interface PingListener {
        void onConnectFailed(String reason, int errorCode, String errorMsg);
    }

    public Context context;
    public JSONArray pingUrls;
    /** url -> answered */
    public HashMap<String, Boolean> results;
    /**
     * Maps each url to its request; a second request for the same url replaces the first entry.
     */
    public HashMap<String, PingRequest> requests;
    public boolean finished;
    /** Set by VpnManager.stopVpn: late answers are then ignored and no retry starts. */
    public boolean cancelled;
    public PingListener listener;

    public PingTester(Context context) {
        this.context = context;
    }

    /**
     * The settings the API handed out with the server list, when they name "ping_url"; else null.
     */
    public JSONObject loadConfig() {
        JSONObject json = SettingsStore.getInstance().json;
        // Null both when no settings are loaded and when they lack ping_url.
        return json != null && json.has("ping_url") ? json : null;
    }

    /**
     * Fetches one URL; only a 2xx answer while the tunnel is up counts.
     */
    public class PingRequest extends NetworkRequest {
        public final String url;

        public PingRequest(String url) {
            this.url = url;
            // A request registers only if requests has already been created; otherwise it stays
            // untracked.
            if (requests != null) requests.put(url, this);
        }

        @Override
        protected Object run() throws Exception {
            // A request made while SignalService is not connected fails without touching the
            // network.
            if (!SignalService.isConnected()) {
                throw new IOException("tunnel not up");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Caches are off, so each check goes to the server.
            connection.setUseCaches(false);
            try {
                int code = connection.getResponseCode();
                // Only 2xx passes: for example, 204 counts, while 404 or 500 throws and is
                // reported as a failure.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code);
                }
                return code;
            } finally {
                // The finally block disconnects both on success and when the status check throws.
                connection.disconnect();
            }
        }
    }
}
