/*
 * One server's fields and their JSON form. toJson maps the fields to the API's keys, such as ip,
 * obs_key and obs_algo. toString prints that JSON, or an empty string if writing fails.
 */
package app.vpn.manager.model;

import com.veltazo.lib.model.Ping;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One VPN server. toString() writes the JSON that VpnHelper.parseServer reads back.
 */
public class ServerNode {
    public String host;
    public String countryCode;
    public String area;
    public boolean vip;
    public boolean supportBt;
    public String key;
    public int algo;
    /**
     * Both pings start at Ping.INVALID_PING until a ping result is stored.
     */
    public int pingDelay = Ping.INVALID_PING;
    public int randomPing = Ping.INVALID_PING;
    public int load;
    /**
     * A new node counts as running until its data sets otherwise.
     */
    public boolean isRunning = true;
    public boolean pinned;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("load", load);
        json.put("obs_key", key);
        json.put("area", area);
        json.put("ip", host);
        json.put("is_bt", supportBt);
        json.put("is_vip", vip);
        json.put("is_running", isRunning);
        json.put("country", countryCode);
        json.put("pingDelay", pingDelay);
        json.put("randomPing", randomPing);
        json.put("obs_algo", algo);
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
