/*
 * Serializes the VIP group as "config", an empty object when config is null, and "server", the
 * node array from ServerResponse.toJson.
 */
package app.server.model;

import app.vpn.manager.model.ServerNode;
import app.vpn.manager.model.TunConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The VIP block of the server list: its nodes and their tunnel settings.
 */
public class ServerGroup {
    public List<ServerNode> nodes;
    public TunConfig config;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("config", config == null ? new JSONObject() : config.toJson());
        // ServerResponse.toJson turns a null list into an empty array.
        json.put("server", ServerResponse.toJson(nodes));
        return json;
    }
}
