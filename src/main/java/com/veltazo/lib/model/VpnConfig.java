/*
 * Plain holder of one session's settings. Host, ports, credentials, key, algo and supportBt go to
 * native connect, while mtu, sessionName, configIntent, dnsServers and blackList configure the
 * VpnService.Builder. Both lists start empty rather than null.
 */
package com.veltazo.lib.model;

import android.app.PendingIntent;

import util.text.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VpnConfig {
    public long userId;
    public long userToken;
    public String host;
    public String key;
    public int[] udpPorts;
    public int[] tcpPorts;
    public int mtu;
    public int algo;
    public boolean supportBt;
    public String sessionName;
    public PendingIntent configIntent;
    public List<String> blackList = new ArrayList<String>();
    public List<String> dnsServers = new ArrayList<String>();

    @Override
    public String toString() {
        // Arrays.toString prints the port contents rather than array identities. The output
        // includes key and userToken as plain text.
        return TextUtil.newBuilder("VpnConfig{userId=").append(userId).append(", userToken=").append(userToken).append(", host='").append(host).append('\'').append(", key='").append(key).append('\'').append(", udpPorts=").append(Arrays.toString(udpPorts)).append(", tcoPorts=").append(Arrays.toString(tcpPorts)).append(", mtu=").append(mtu).append(", algo=").append(algo).append(", supportBt=").append(supportBt).append(", sessionName='").append(sessionName).append('\'').append(", configIntent=").append(configIntent).append(", blackList=").append(blackList).append(", dnsServers=").append(dnsServers).append('}').toString();
    }
}
