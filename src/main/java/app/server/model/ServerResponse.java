/*
 * Turns the server list back into JSON text. "vip" and "config" are written only when set, while
 * "server" is always written.
 */
package app.server.model;

import app.vpn.manager.model.ServerNode;
import app.vpn.manager.model.TunConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The server list: free nodes with their tunnel settings, and the VIP group. toString() writes
 * the JSON that VpnHelper.parseVpnResponse reads, because it is cached and parsed again.
 */
public class ServerResponse {
    public List<ServerNode> nodes;
    public ServerGroup vipGroup;
    public TunConfig defaultConfig;

    /**
     * Each node becomes its own toJson object, in list order; a null list gives an empty array.
     */
    static JSONArray toJson(List<ServerNode> nodes) throws JSONException {
        JSONArray array = new JSONArray();
        if (nodes != null) {
            for (ServerNode node : nodes) array.put(node.toJson());
        }
        return array;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            if (vipGroup != null) json.put("vip", vipGroup.toJson());
            if (defaultConfig != null) json.put("config", defaultConfig.toJson());
            json.put("server", toJson(nodes));
            return json.toString();
        } catch (JSONException e) {
            // Any JSON failure yields an empty string rather than a partial object.
            return "";
        }
    }
}
