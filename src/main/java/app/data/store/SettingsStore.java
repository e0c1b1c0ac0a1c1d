package app.data.store;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsStore {

	public static SettingsStore instance;
	public JSONObject json = new JSONObject();
	public JSONObject limits = new JSONObject();
	public JSONObject extras = new JSONObject();
	public JSONArray list = new JSONArray();
	public JSONArray items = new JSONArray();
	
	public SettingsStore() {
	}

	/**
	 * Creates the shared instance lazily. The class lock stops two threads from each creating one.
	 */
	public static SettingsStore getInstance() {
		synchronized (SettingsStore.class) {
			if (instance == null)
				instance = new SettingsStore();
			return instance;
		}
	}

	/**
	 * Takes the settings the API hands out with the server list (its "settings" object: ping_url,
	 * list, items, ad_limit). Null keeps the current values.
	 */
	public synchronized void load(JSONObject settings) {
		if (settings == null) return;
		json = settings;
		if (settings.optJSONArray("list") != null) list = settings.optJSONArray("list");
		if (settings.optJSONArray("items") != null) items = settings.optJSONArray("items");
	}

	/**
	 * Returns null when the settings JSON is empty or has no ad_limit object.
	 */
	public JSONObject getAdLimit() {

		if (json != null && json.length() > 0) {
			return json.optJSONObject("ad_limit");
		}
		return null;
	}
}
