/*
 * Turns a parsed server list into what the VPN screens and connector need: UDP port arrays, ping
 * targets, per-area best nodes, connection candidates and same-region fallbacks. Nodes are grouped
 * by country code and then by area, with an empty area filed under the country code. Each group is
 * then either trimmed by limitNodes, which keeps pinned nodes first and fills the rest at random,
 * or ranked with NodeComparator. The server list is stored on disk as Base64 text of AES/CBC
 * ciphertext, whose IV is the MD5 of a fixed string and whose key is the SHA-256 of that string;
 * loadNodes reads, decrypts and parses it, and saveEncrypted writes it. Also holds
 * SharedPreferences, view, network-state, id and query-string helpers.
 */
package app.vpn.util;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.garvira.skappmaster.fastvpn.app.AppContext;
import com.veltazo.lib.model.Ping;

import app.ad.AdEligibilityChecker;
import app.base.VpnHelper;
import app.vpn.manager.comparator.NodeComparator;
import app.vpn.manager.comparator.NodeVipComparator;
import app.vpn.manager.model.ConnectionInfo;
import app.vpn.manager.model.ServerNode;
import app.server.model.ServerResponse;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import util.text.TextUtil;

/**
 * Only static helpers and no fields, so no state is shared between calls and they may be made in
 * any order.
 */
public class VpnUtils {

    /**
     * Reads the VIP group's config ports or the default config ports, depending on isVip. Returns
     * null when the response, the chosen group or its config is missing, and also when the port
     * list is null or empty, through toIntArray.
     */
    public static int[] getUdpPorts(ServerResponse serverListResponse, boolean isVip) {
        int[] udpPorts = null;

        if (serverListResponse == null)
            return udpPorts;

        if (isVip) {
            if (serverListResponse.vipGroup != null && serverListResponse.vipGroup.config != null) {
                udpPorts = toIntArray(serverListResponse.vipGroup.config.udpPorts);
            }
        } else {
            if (serverListResponse.defaultConfig != null) {
                udpPorts = toIntArray(serverListResponse.defaultConfig.udpPorts);
            }
        }

        return udpPorts;
    }

    /**
     * Makes one Ping per node after each country/area group is cut to at most five by
     * flattenLimited. For example, an area with 8 nodes, 2 of them pinned, contributes the 2
     * pinned plus 3 random others. The non-VIP path reads response.nodes with no null check, so
     * the response and that list must be non-null there; a missing VIP group gives an empty list.
     */
    public static List<Ping> buildPings(ServerResponse serverListResponse, boolean isVip) {
        List<ServerNode> serverNodes = new ArrayList<>();
        List<Ping> pings = new ArrayList<>();

        // Cap per area group inside limitNodes, not a cap on the whole returned list.
        int maxSize = 5;

        if (!isVip) {
            Map<String, Map<String, List<ServerNode>>> serMap = groupByCountryArea(serverListResponse.nodes);
            serverNodes.addAll(flattenLimited(serMap, maxSize));
        } else {
            if (serverListResponse.vipGroup != null) {
                Map<String, Map<String, List<ServerNode>>> serMap = groupByCountryArea(serverListResponse.vipGroup.nodes);
                serverNodes.addAll(flattenLimited(serMap, maxSize));
            }
        }

        for (ServerNode node : serverNodes) {
            // The host stored here is what applyPing later matches against ServerNode.host.
            Ping ping = new Ping(node.host, node.key);
            pings.add(ping);
        }
        return pings;
    }

    /**
     * Returns one ranked node per VIP country/area from pickBestNodes, or an empty list when the
     * VIP group or its nodes are missing. The response itself must not be null, because vipGroup
     * is read before any check.
     */
    public static List<ServerNode> getVipServers(ServerResponse serviceListResponse, long secondsSinceRefresh) {
        android.util.Log.e("kkkkkkkkkkkkkkk", "..............VipServersAdapter.....serviceListResponse..........." + serviceListResponse);
        List<ServerNode> vipSerList = new ArrayList<>();
        if (serviceListResponse.vipGroup != null && serviceListResponse.vipGroup.nodes != null) {
            vipSerList = pickBestNodes(serviceListResponse.vipGroup.nodes, secondsSinceRefresh, true);
        } else {
            android.util.Log.e("kkkkkkkkkkkkkkk", TextUtil.newBuilder("..............VipServersAdapter.....serviceListResponse.getVip()...........").append(serviceListResponse.vipGroup).toString());
        }
        return vipSerList;
    }

    /**
     * A duration of zero or less keeps the animator's own default duration. The animator is
     * returned unstarted, so the caller must call start().
     */
    public static ObjectAnimator createFadeAnimator(View view, long duration, float start, float end) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, start, end);
        if (duration > 0) {
            animator.setDuration(duration);
        }
        return animator;
    }

    /**
     * Ignores null and only calls setVisibility when the state would change.
     */
    public static void showView(View view) {
        if (view != null && view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
    }

    /**
     * Uses GONE, so the view also stops taking layout space, unlike INVISIBLE.
     */
    public static void hideView(View view) {
        if (view != null && View.GONE != view.getVisibility()) view.setVisibility(View.GONE);
    }

    /**
     * The file location comes from AdEligibilityChecker.getStoragePath, and decodeValue reads and
     * decrypts it. A null or empty result, from a missing file or a decode error, gives null;
     * otherwise VpnHelper.parseVpnResponse builds the response.
     */
    public static ServerResponse loadNodes(Context context, String path) {
        if (context == null) return null;
        String nodes = VpnUtils.decodeValue(AdEligibilityChecker.getStoragePath(context, path));

        ServerResponse serverResponse = null;

        if (!TextUtils.isEmpty(nodes)) {
            serverResponse = VpnHelper.parseVpnResponse(nodes);
        }
        return serverResponse;
    }

    /**
     * Age in whole seconds of the last successful refresh, read from the default preferences file.
     * With no stored time, the fixed default timestamp is used instead. Without an app instance,
     * that default value is returned unchanged. Integer division truncates, so 2999 ms gives 2.
     */
    public static long secondsSinceRefresh() {
        AppContext context = AppContext.instance;
        if (context == null) return 1512259200220L;
        long refreshTime = getLong(context, null, "vpn_refresh_succed_time", 1512259200220L);
        Calendar refreshedAt = Calendar.getInstance();
        refreshedAt.setTimeInMillis(refreshTime);
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        return (now.getTimeInMillis() - refreshedAt.getTimeInMillis()) / 1000;
    }

    /**
     * Encrypts the UTF-8 bytes of rawData with encryptAes, using one fixed string as both the IV
     * seed and the key seed. The result is Base64 encoded with DEFAULT flags, which wrap long
     * lines and end with a newline. Any other exception, such as a null rawData, gives an empty
     * string.
     */
    public static String encryptPayload(String rawData) {
        try {
            // The key itself is returned if UTF-8 encoding is unavailable
            String encoded = "YOUR_PAYLOAD_KEY";
            try {
                encoded = new String(Base64.encode(encryptAes("YOUR_PAYLOAD_KEY", "YOUR_PAYLOAD_KEY", rawData.getBytes("UTF-8")), Base64.DEFAULT), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return encoded;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Inverse of encryptPayload, using the same fixed string. Bad Base64 or a null input throws
     * inside decryptString and becomes an empty string here. A wrong key or damaged ciphertext
     * does not throw, because decryptAes then returns its IV bytes, which are decoded as text.
     */
    public static String decryptPayload(String rawData) {
        try {
            return VpnUtils.decryptString("YOUR_PAYLOAD_KEY", rawData);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Counterpart of decodeValue. Failures are only printed, so a caller cannot tell whether the
     * file was written.
     */
    public static void saveEncrypted(String path, String rawData) {
        try {
            String encoded = encryptPayload(rawData);
            VpnHelper.writeFile(path, encoded, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file as UTF-8 and decrypts it. A null read gives an empty string, but an
     * exception gives null, so callers such as loadNodes must treat both as no data.
     */
    public static String decodeValue(String path) {
        try {
            StringBuilder encoded = VpnHelper.readFile(path, "utf-8");
            String value = "";
            if (encoded == null) {
                return value;
            }
            value = decryptPayload(encoded.toString());
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. The
     * tag argument is not used: the value always goes to the default preferences file, as it also
     * does in saveInt and saveLong.
     */
    public static void saveBoolean(Context context, String tag, String key, boolean value) {
        SharedPreferences pre = getPrefs(context, null);
        SharedPreferences.Editor edit = pre.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public static void saveInt(Context context, String tag, String key, int value) {
        SharedPreferences pre = getPrefs(context, null);
        SharedPreferences.Editor edit = pre.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    public static void saveLong(Context context, String tag, String key, long value) {
        SharedPreferences pre = getPrefs(context, null);
        SharedPreferences.Editor edit = pre.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    /**
     * Unlike the other setters, tag here selects the preferences file, so saveString and getString
     * must be given the same tag to see each other's values.
     */
    public static void saveString(Context context, String tag, String key, String value) {
        SharedPreferences pre = getPrefs(context, tag);
        SharedPreferences.Editor edit = pre.edit();
        edit.putString(key, value);
        edit.apply();
    }

    /**
     * Reads the default file whatever tag is passed, matching saveBoolean, saveInt and saveLong.
     */
    public static boolean getBoolean(Context context, String tag, String key, boolean def) {
        SharedPreferences pref = getPrefs(context, null);
        return pref.getBoolean(key, def);
    }

    public static int getInt(Context context, String tag, String key, int def) {
        SharedPreferences pref = getPrefs(context, null);
        return pref.getInt(key, def);
    }

    public static Long getLong(Context context, String tag, String key, long def) {
        SharedPreferences pref = getPrefs(context, null);
        return pref.getLong(key, def);
    }

    /**
     * Honours tag, like saveString; a null or empty tag falls back to the default file.
     */
    public static String getString(Context context, String tag, String key, String def) {
        SharedPreferences pref = getPrefs(context, tag);
        return pref.getString(key, def);
    }

    /**
     * A null or empty tag maps to one fixed default file name, and MODE_PRIVATE limits the file to
     * this app. A null context throws here at once instead of failing later in an editor call.
     */
    public static SharedPreferences getPrefs(Context context, String tag) {
        if (context == null) throw new NullPointerException("Context must be not null!");
        if (TextUtils.isEmpty(tag)) tag = "veltazo";
        return context.getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    /**
     * A VIP node with VIP data present is searched among the VIP nodes. Otherwise, either a
     * non-VIP node or missing VIP data, the search falls through to response.nodes. Because
     * filterSameNodes also requires an equal vip flag, a VIP node searched in the regular list
     * matches only VIP-flagged entries there. Neither argument may be null.
     */
    public static List<ServerNode> findSameCountryNodes(ServerNode deNode, ServerResponse response) {
        if (deNode.vip) {
            if (response.vipGroup != null && response.vipGroup.nodes != null) {
                return filterSameNodes(deNode, response.vipGroup.nodes);
            }
        }

        if (response.nodes != null) {
            return filterSameNodes(deNode, response.nodes);
        }
        return new ArrayList<>();
    }

    /**
     * Keeps nodes with the same country code and vip flag, and also the same area when deNode has
     * one; with no area, any area of that country matches. The result is capped at three, so 7
     * matches with 1 pinned give that node plus two random others. deNode itself is kept if it
     * appears in the list.
     */
    public static List<ServerNode> filterSameNodes(ServerNode deNode, List<ServerNode> nodes) {
        List<ServerNode> sameCountryNodes = new ArrayList<>();

        boolean emptyArea = TextUtils.isEmpty(deNode.area);

        for (ServerNode node : nodes) {
            if (!emptyArea) {
                if (TextUtils.equals(deNode.countryCode, node.countryCode) && TextUtils.equals(deNode.area, node.area) && node.vip == deNode.vip) {
                    sameCountryNodes.add(node);
                }
            } else {
                if (TextUtils.equals(deNode.countryCode, node.countryCode) && node.vip == deNode.vip) {
                    sameCountryNodes.add(node);
                }
            }
        }

        // Guarded because limitNodes returns null for an empty list; this way callers get an empty
        // list instead.
        if (sameCountryNodes.size() > 0) {
            sameCountryNodes = limitNodes(sameCountryNodes, 3);
        }

        return sameCountryNodes;
    }

    /**
     * Area matching is strict in both directions here, unlike filterSameNodes. A node with an area
     * matches only nodes with the same non-empty area, and a node without an area matches only
     * nodes that also lack one. Candidates come from deNode's own tier and are sorted with the
     * default NodeComparator. The first one is returned, or null when nothing matches or either
     * argument is null.
     */
    public static ServerNode findBestMatch(ServerNode deNode, ServerResponse response) {

        ServerNode bestNode = null;

        if (deNode == null || response == null) {
            return bestNode;
        }

        List<ServerNode> nodes = null;
        if (!deNode.vip) {
            nodes = response.nodes;
        } else {
            if (response.vipGroup != null) {
                nodes = response.vipGroup.nodes;
            }
        }

        if (nodes == null || nodes.size() <= 0) {
            return bestNode;
        }

        boolean emptyArea = TextUtils.isEmpty(deNode.area);

        List<ServerNode> matchNodes = new ArrayList<>();

        for (ServerNode node : nodes) {
            if (!emptyArea) {
                if (!TextUtils.isEmpty(node.area) && TextUtils.equals(deNode.countryCode, node.countryCode) && TextUtils.equals(deNode.area, node.area) && deNode.vip == node.vip) {
                    matchNodes.add(node);
                }
            } else {
                if (TextUtils.isEmpty(node.area) && TextUtils.equals(deNode.countryCode, node.countryCode) && deNode.vip == node.vip) {
                    matchNodes.add(node);
                }
            }
        }

        if (matchNodes.size() > 0) {
            Collections.sort(matchNodes, new NodeComparator());
            bestNode = matchNodes.get(0);
        }

        return bestNode;
    }

    /**
     * Keeps nodes whose vip flag equals withVip and groups them by country and area, with an empty
     * area keyed by the country code. Each group is sorted with a NodeComparator built from the
     * refresh age, and its first node is kept. The winners are then sorted again, so the result
     * has one node per area in ranked order. For example, 3 nodes in one area plus 2 in a country
     * without areas give 2 results.
     */
    public static List<ServerNode> pickBestNodes(List<ServerNode> nodes, long secondsSinceRefresh, boolean withVip) {
        List<ServerNode> bestNodes = new ArrayList<>();
        List<ServerNode> candidates = new ArrayList<>();
        for (ServerNode node : nodes) {
            if (node.vip == withVip) {
                candidates.add(node);
                android.util.Log.e("kkkkkkkkkkkkkkk", ".......arrayList.size()...." + candidates.size());
            }
        }

        Map<String, Map<String, List<ServerNode>>> byCountry = new HashMap<>();

        for (ServerNode node : candidates) {
            String country = node.countryCode;
            Map<String, List<ServerNode>> storedAreas = byCountry.get(country);
            // Looks up the area map and area list, or starts new ones; the puts below store new
            // containers and simply replace existing ones with themselves.
            Map<String, List<ServerNode>> areaMap = storedAreas == null ? new HashMap<String, List<ServerNode>>() : storedAreas;

            String area = TextUtils.isEmpty(node.area) ? country : node.area;
            List<ServerNode> storedNodes = areaMap.get(area);
            List<ServerNode> areaNodes = storedNodes == null ? new ArrayList<ServerNode>() : storedNodes;
            android.util.Log.e("kkkkkkkkkkkkkkk", "..............vserverserver......." + node);
            android.util.Log.e("kkkkkkkkkkkkkkk", "..............vserverserver...0000000...." + areaNodes.size());
            android.util.Log.e("kkkkkkkkkkkkkkk", "..............vserverserver...area...." + area);
            android.util.Log.e("kkkkkkkkkkkkkkk", "..............vserverserver...country...." + country);

            areaNodes.add(node);
            areaMap.put(area, areaNodes);
            android.util.Log.e("kkkkkkkkkkkkkkk", "..............vserverserver...1111111...." + areaMap.size());
            byCountry.put(country, areaMap);
        }

        // candidates is reused from here on to collect the per-area winners.
        candidates.clear();
        android.util.Log.e("kkkkkkkkkkkkkkk", "..............vserverserver...hashMap2.keySet()...." + byCountry.keySet());

        for (String country : byCountry.keySet()) {
            Map<String, List<ServerNode>> areas = byCountry.get(country);
            android.util.Log.e("kkkkkkkkkkkkkkk", "..............str1......." + country);

            for (String area : areas.keySet()) {
                List<ServerNode> areaNodes = areas.get(area);
                Collections.sort(areaNodes, new NodeComparator(secondsSinceRefresh));
                // Never empty: an area list is only created in the loop above when a node is added
                // to it.
                candidates.add(areaNodes.get(0));
            }
        }
        Collections.sort(candidates, new NodeComparator(secondsSinceRefresh));
        android.util.Log.e("kkkkkkkkkkkkkkk", "..............ViparrayList......." + candidates.size());
        bestNodes.addAll(candidates);
        return bestNodes;
    }

    /**
     * First entry of getConnectionInfos, which is already sorted by NodeVipComparator. Null when
     * there is no response, no list or no node of the tier.
     */
    public static ConnectionInfo getFirstConnection(ServerResponse serverListResponse, boolean isVip) {
        ConnectionInfo connect = null;
        List<ConnectionInfo> infos = getConnectionInfos(serverListResponse, isVip);
        if (infos != null && infos.size() > 0) {
            connect = infos.get(0);
        }
        return connect;
    }

    /**
     * Returns null, not an empty list, when the response or the chosen node list is missing. A
     * present list with no node of the tier gives an empty list.
     */
    public static List<ConnectionInfo> getConnectionInfos(ServerResponse serverListResponse, boolean isVip) {
        if (serverListResponse == null) {
            return null;
        }

        if (isVip) {
            if (serverListResponse.vipGroup != null && serverListResponse.vipGroup.nodes != null) {
                return filterByVip(serverListResponse.vipGroup.nodes, true);
            }
        } else {
            if (serverListResponse.nodes != null) {
                return filterByVip(serverListResponse.nodes, false);
            }
        }
        return null;
    }

    /**
     * Concatenates every area group after limitNodes caps it to maxSize; empty groups are skipped
     * because limitNodes returns null for them. The order follows HashMap iteration, not input
     * order.
     */
    public static List<ServerNode> flattenLimited(Map<String, Map<String, List<ServerNode>>> grouped, int maxSize) {
        List<ServerNode> result = new ArrayList<ServerNode>();

        for (String country : grouped.keySet()) {
            Map<String, List<ServerNode>> areaMap = grouped.get(country);

            for (String area : areaMap.keySet()) {
                List<ServerNode> nodes = limitNodes(areaMap.get(area), maxSize);
                if (nodes == null || nodes.size() <= 0) continue;
                result.addAll(nodes);
            }
        }
        return result;
    }

    /**
     * Wraps each node of the requested tier in a new ConnectionInfo that refers to the same node
     * object, then sorts with NodeVipComparator.
     */
    public static List<ConnectionInfo> filterByVip(List<ServerNode> nodes, boolean isVip) {
        List<ConnectionInfo> results = new ArrayList<>();
        for (ServerNode node : nodes) {
            if (node.vip != isVip) {
                continue;
            }

            ConnectionInfo conn = new ConnectionInfo();
            conn.node = node;
            results.add(conn);
        }

        Collections.sort(results, new NodeVipComparator());
        return results;
    }

    /**
     * Applies the result only when the ping address equals the node host, and returns false
     * otherwise. pingDelay gets the measured delay unchanged and randomPing gets the jittered one;
     * a negative delay is copied to both as is. For example, a delay of 200 has a jitter range of
     * max(10, 20) = 20, so randomPing lands in 200 to 219, while a delay of 50 uses 10 and gives
     * 50 to 59.
     */
    public static boolean applyPing(Ping ping, ServerNode node) {
        if (!TextUtils.equals(ping.address, node.host)) {
            return false;
        }

        // Successful pings get a random jitter below max(10, delay / 10) added
        int pingDelay = ping.pingDelay;
        if (pingDelay >= 0) {
            pingDelay = (int) (pingDelay + Math.random() * Math.max(10, ping.pingDelay / 10));
        }

        node.pingDelay = ping.pingDelay;
        node.randomPing = pingDelay;
        return true;
    }

    /**
     * True only when some ping has a strictly positive delay; 0 and negative delays count as no
     * result, as do a null or empty list.
     */
    public static boolean hasPingResult(List<Ping> pings) {
        if (pings != null && pings.size() > 0) {
            for (Ping ping : pings) {
                if (ping.pingDelay > 0) return true;
            }
        }
        return false;
    }

    /**
     * Builds a two-level map from country code to area to nodes, with an empty area filed under
     * the country code as its area key. A null country code is a valid HashMap key, so such nodes
     * group together. The input list must not be null.
     */
    public static Map<String, Map<String, List<ServerNode>>> groupByCountryArea(List<ServerNode> nodes) {
        Map<String, Map<String, List<ServerNode>>> map = new HashMap<String, Map<String, List<ServerNode>>>();
        for (ServerNode node : nodes) {
            String country = node.countryCode;
            Map<String, List<ServerNode>> areas = map.get(country);
            if (areas == null) {
                areas = new HashMap<>();
            }

            String area = TextUtils.isEmpty(node.area) ? country : node.area;
            List<ServerNode> areaNodes = areas.get(area);
            if (areaNodes == null) {
                areaNodes = new ArrayList<>();
            }

            areaNodes.add(node);
            areas.put(area, areaNodes);
            map.put(country, areas);
        }
        return map;
    }

    /**
     * Caps a group at totalCount, preferring pinned nodes. Null or empty input gives null, and a
     * list that already fits is returned itself. With totalCount 3 and 5 nodes: 4 pinned give 3
     * random pinned, 1 pinned gives it plus 2 random others, and none pinned gives 3 random. The
     * result may be the caller's list, a fixed-size Arrays.asList view or a new ArrayList, so
     * callers must not add to it.
     */
    public static List<ServerNode> limitNodes(List<ServerNode> nodes, int totalCount) {
        if (nodes == null || nodes.size() == 0) return null;

        if (nodes.size() <= totalCount) {
            return nodes;
        }

        List<ServerNode> pinned = new ArrayList<>();
        List<ServerNode> others = new ArrayList<>();
        for (ServerNode node : nodes) {
            if (node.pinned) {
                pinned.add(node);
            } else {
                others.add(node);
            }
        }

        if (pinned.size() > 0) {
            int pinCount = pinned.size();
            // When the pinned nodes alone fill the quota, every non-pinned node is dropped.
            if (pinCount >= totalCount) {
                ServerNode[] pickNodes = randomPick(pinned, totalCount);
                if (pickNodes == null) {
                    return null;
                }
                return Arrays.asList(pickNodes);
            }

            ServerNode[] pickNodes = randomPick(others, totalCount - pinCount);
            if (pickNodes == null) {
                return pinned;
            }

            List<ServerNode> retNodes = new ArrayList<>();
            retNodes.addAll(pinned);
            retNodes.addAll(Arrays.asList(pickNodes));
            return retNodes;
        } else {
            int nodeCount = others.size();
            if (nodeCount == 0) return null;
            if (nodeCount < totalCount) {
                return others;
            }

            ServerNode[] pickNodes = randomPick(others, totalCount);
            if (pickNodes == null) {
                return null;
            }
            return Arrays.asList(pickNodes);
        }
    }

    /**
     * Returns up to maxCount distinct entries in random order. Asking for the whole group or more
     * returns all of them in list order, and an empty list gives null.
     */
    public static ServerNode[] randomPick(List<ServerNode> nodes, int maxCount) {
        if (nodes.size() <= 0) return null;

        int groupSize = nodes.size();
        if (maxCount > groupSize) {
            maxCount = groupSize;
        }

        if (maxCount == groupSize) {
            return nodes.toArray(new ServerNode[groupSize]);
        }

        ServerNode[] groupArray = new ServerNode[groupSize];
        for (int i = 0; i < groupSize; i++) {
            groupArray[i] = nodes.get(i);
        }

        // Picks without repetition by moving the last unpicked entry into the picked slot
        ServerNode[] dataArray = new ServerNode[maxCount];
        int k = 0;
        Random random = new Random();
        int range = groupSize;
        while (k < maxCount) {
            // With a group of 5 and maxCount 2: index is drawn from 0..4, say 1, and the entry at
            // 4 moves into slot 1. The next draw is from 0..3, which no longer holds the node
            // already taken.
            int nextPos = range - 1;
            // nextInt() % range lies between -(range-1) and range-1, so taking Math.abs keeps the
            // index within 0..range-1.
            int index = Math.abs(random.nextInt() % range);
            dataArray[k] = groupArray[index];
            groupArray[index] = groupArray[nextPos];
            range--;
            k++;
        }
        return dataArray;
    }

    /**
     * Null for a null or empty list; a null element would throw when unboxed.
     */
    public static int[] toIntArray(List<Integer> list) {
        if (list == null || list.size() <= 0)
            return null;

        int[] ret = new int[list.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * True when any node shares the connection's country code; false when any input is missing or
     * the list is empty.
     */
    public static boolean containsCountry(ConnectionInfo conn, List<ServerNode> nodes) {
        if (nodes == null || nodes.size() <= 0 || conn == null || conn.node == null)
            return false;

        for (ServerNode node : nodes) {
            if (TextUtils.equals(conn.node.countryCode, node.countryCode)) return true;
        }
        return false;
    }

    /**
     * While the connection's country is still in nodes, its node is refreshed from them: the same
     * host if listed, else the best node of that country.
     */
    public static void updateConnection(ConnectionInfo conn, List<ServerNode> nodes) {
        if (!containsCountry(conn, nodes)) return;
        ServerNode best = null;
        for (ServerNode node : nodes) {
            // A node with the same host wins at once, even if a better node of that country came
            // earlier in the loop.
            if (TextUtils.equals(conn.node.host, node.host)) {
                conn.node = node;
                return;
            }
            // Otherwise the lowest node under the default NodeComparator in that country is kept.
            // containsCountry guarantees at least one such node, so best is set before the final
            // assignment.
            if (TextUtils.equals(conn.node.countryCode, node.countryCode)
                    && (best == null || new NodeComparator().compare(node, best) < 0)) {
                best = node;
            }
        }
        conn.node = best;
    }

    /**
     * Before Lollipop, only the Wi-Fi and mobile network types are checked. From Lollipop on, any
     * network listed by the ConnectivityManager counts if it is connected. A null ctx throws here;
     * isNetworkAvailable catches that.
     */
    public static boolean checkNetworkConnected(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            android.net.NetworkInfo wifiInfo = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
            android.net.NetworkInfo gprsInfo = cm.getNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE);

            if ((wifiInfo != null && wifiInfo.isConnected()) || (gprsInfo != null && gprsInfo.isConnected())) {
                return true;
            }
        } else {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

            android.net.Network[] nets = cm.getAllNetworks();
            if (nets != null && nets.length > 0) {
                for (android.net.Network net : nets) {
                    android.net.NetworkInfo info = cm.getNetworkInfo(net);
                    if (info != null && info.isConnected()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports the network as available when the check throws, for example on a null context or a
     * missing permission.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        boolean ret = true;
        try {
            ret = checkNetworkConnected(ctx);
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Gives NoNet when nothing is connected, and Mobile only when the active network is a
     * connected mobile type. Everything else, including a null active network or another connected
     * type, is reported as Wifi.
     */
    public static String getNetworkType(Context context) {
        String type = "NoNet";

        if (!isNetworkAvailable(context)) {
            return type;
        }

        android.net.ConnectivityManager connMgr = (android.net.ConnectivityManager) (context == null ? null : context.getSystemService(Context.CONNECTIVITY_SERVICE));
        android.net.NetworkInfo networkInfo = null;

        if (connMgr != null) {
            try {
                networkInfo = connMgr.getActiveNetworkInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        boolean isMobile = false;
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == android.net.ConnectivityManager.TYPE_MOBILE) {
            isMobile = true;
        }
        if (isMobile) type = "Mobile";
        else type = "Wifi";
        return type;
    }

    public static Long generateId() {
        // Non-negative id taken from a random UUID; keeps the current time if building it fails
        long id = System.currentTimeMillis();
        do {
            try {
                UUID uuid = UUID.randomUUID();
                ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
                buffer.putLong(uuid.getLeastSignificantBits());
                buffer.putLong(uuid.getMostSignificantBits());
                // longValue keeps only the low 64 bits of the 128-bit number, which are the last
                // eight bytes written, so the id equals the UUID's most significant bits. The loop
                // draws again whenever that value is negative, about half the time.
                id = new BigInteger(buffer.array()).longValue();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (id < 0);

        return id;
    }

    /**
     * Base64-decodes value and decrypts it with md5Key as both the IV seed and the key seed. Only
     * an encoding error is caught here, returning md5Key; bad Base64 throws on to the caller,
     * where decryptPayload catches it.
     */
    public static String decryptString(String md5Key, String value) {
        String valueTemp = null;
        try {
            byte[] encrypted = Base64.decode(value.getBytes("UTF-8"), Base64.DEFAULT);
            String de = new String(decryptAes(md5Key, md5Key, encrypted), "UTF-8");
            android.util.Log.e("kkkkkkkkkkk", "....abc.........abc............" + de);

            valueTemp = de;
        } catch (UnsupportedEncodingException e) {
            valueTemp = md5Key;
            e.printStackTrace();
        }
        return valueTemp;
    }

    /**
     * progress is read as a percent and offset is clamped to 0..1800. mult moves linearly from
     * progress/100 at offset 0 to 1 at offset 1800, and the result is baseValue times (1 + mult)
     * squared. Example: baseValue 10, progress 50 and offset 900 give start 0.5, factor 0.5, mult
     * 0.75 and 10 × 1.75² = 30.625. The result tops out at four times baseValue.
     */
    public static float computeScaledValue(float baseValue, int progress, long offset) {

        float start = progress * 1.0f / 100.f;
        float factor;

        if (offset < 0) {
            offset = 0;
        } else if (offset > 1800) {
            offset = 1800;
        }

        factor = offset * 1.0f / 1800;
        float mult = start + factor * (1 - start);
        return (1 + mult) * (1 + mult) * baseValue;
    }

    /**
     * True when any interface that is up has tun0 in its name. getNetworkInterfaces may return
     * null, which makes Collections.list throw; that case and any other lookup error give false.
     */
    public static boolean isTunnelUp() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface netInterface : interfaces) {
                if (netInterface.isUp() && netInterface.getName().contains("tun0"))
                    return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Keeps only pieces that split into exactly two parts on '='. "a=b=c" and "a=" are dropped,
     * since split drops trailing empty strings, while "=b" is kept with an empty key. Values are
     * not URL-decoded and a later duplicate key overwrites an earlier one. For example,
     * "a=1&b=&c=2=3" gives {a=1}. A null or empty query gives null.
     */
    public static Map<String, String> parseQuery(String query) {
        if (!TextUtils.isEmpty(query)) {
            String[] array = query.split("&");
            if (array != null && array.length > 0) {
                Map<String, String> params = new HashMap<>();

                for (String part : array) {
                    String[] pair = part.split("=");
                    if (pair == null || pair.length != 2) continue;
                    params.put(pair[0], pair[1]);
                }

                return params;
            }
        }
        return null;
    }

    /**
     * The IV is the MD5 of key, 16 bytes to match the AES block size. The AES key is the SHA-256
     * of secret, 32 bytes, so AES-256 is used. Both strings are turned into bytes with the
     * platform default charset through getBytes().
     */
    public static byte[] encryptAes(String key, String secret, byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(key.getBytes());
        byte[] iv = md.digest();

        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        sha.update(secret.getBytes());
        byte[] aesKey = sha.digest();

        IvParameterSpec ivParameter = new IvParameterSpec(iv);
        SecretKeySpec skey_spec = new SecretKeySpec(aesKey, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, skey_spec, ivParameter);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        try {
            return cipher.doFinal(data);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        // On failure the IV bytes are returned
        return iv;
    }

    /**
     * Derives the IV and key exactly as encryptAes does, so data encrypted there with the same key
     * and secret decrypts here. doFinal checks and strips the PKCS5 padding.
     */
    public static byte[] decryptAes(String key, String secret, byte[] data) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(key.getBytes());
        byte[] iv = md.digest();

        MessageDigest sha = null;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        sha.update(secret.getBytes());
        byte[] aesKey = sha.digest();

        IvParameterSpec ivParameter = new IvParameterSpec(iv);
        SecretKeySpec skey_spec = new SecretKeySpec(aesKey, "AES");
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, skey_spec, ivParameter);
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        try {
            return cipher.doFinal(data);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        // On failure the IV bytes are returned
        return iv;
    }
}
