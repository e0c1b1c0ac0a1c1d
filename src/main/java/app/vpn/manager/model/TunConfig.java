/*
 * Tunnel settings for a group: MTU, DNS servers, and UDP and TCP ports. toJson always writes
 * tun_mtu and adds each list only when it is not null, so a missing key means no list.
 */
package app.vpn.manager.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Tunnel settings of a server group. toJson() writes the JSON that VpnHelper.parseTunConfig reads.
 */
public class TunConfig {
    public int mtu;
    public List<String> dnsServers;
    public List<Integer> udpPorts;
    public List<Integer> tcpPorts;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tun_mtu", mtu);
        if (dnsServers != null) json.put("dns_server", new JSONArray(dnsServers));
        if (udpPorts != null) json.put("udp", new JSONArray(udpPorts));
        if (tcpPorts != null) json.put("tcp", new JSONArray(tcpPorts));
        return json;
    }
}
