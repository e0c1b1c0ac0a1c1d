/*
 * Daemon thread that walks SettingsStore's items array. It opens each URL with the ping timeouts,
 * reads only the response code and disconnects.
 */
package app.base.ping;

import org.json.JSONArray;

import java.net.HttpURLConnection;
import java.net.URL;

import app.data.store.SettingsStore;

/**
 * Started by VpnManager.connect when the API's settings name "items": fetches each of those URLs
 * once in the background before the tunnel comes up. Answers are not kept; failures are ignored.
 */
public class PingLoader extends Thread {
    public PingLoader() {
        super("PingLoader");
        // As a daemon it never keeps the process alive.
        setDaemon(true);
    }

    @Override
    public void run() {
        JSONArray items = SettingsStore.getInstance().items;
        // The null check sits in the loop condition, so missing items end the loop at once.
        for (int i = 0; items != null && i < items.length(); i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(items.getString(i)).openConnection();
                connection.setConnectTimeout(PingTester.TIMEOUT_MS);
                connection.setReadTimeout(PingTester.TIMEOUT_MS);
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }
}
