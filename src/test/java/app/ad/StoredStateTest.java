/*
 * Robolectric tests of how state survives storage and HTTP: ActivityFilter's connect time and
 * counters, the stored refresh result, the referrer file written by SignalReceiver, the encrypted
 * server-list cache, a node's JSON form, and how HttpClient failures become VpnHelper error codes.
 * The HTTP test starts a local HttpServer on a free port and always stops it in finally.
 */
package app.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import app.base.VpnHelper;
import app.server.model.ServerResponse;
import app.vpn.manager.model.ServerNode;
import app.vpn.util.VpnUtils;
import app.vpn.util.net.HttpClient;

import com.garvira.skappmaster.fastvpn.receiver.SignalReceiver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules of the stored state: connect time, encrypted files, model JSON, HTTP errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoredStateTest {
    /**
     * A server-list reply with one normal node and one node in the VIP group; each mtu, port list
     * and flag has its own value, so a field read from the wrong place shows up.
     */
    static final String LIST = "{\"vip\":{\"config\":{\"tun_mtu\":1400,\"udp\":[53,443],\"tcp\":[80]},"
            + "\"server\":[{\"load\":20,\"obs_key\":\"k2\",\"ip\":\"10.0.0.2\",\"country\":\"jp\",\"is_vip\":true}]},"
            + "\"config\":{\"tun_mtu\":1300,\"dns_server\":[\"8.8.8.8\"],\"udp\":[500],\"tcp\":[443,8443]},"
            + "\"server\":[{\"load\":40,\"obs_key\":\"k1\",\"area\":\"Tokyo\",\"ip\":\"10.0.0.1\",\"country\":\"jp\","
            + "\"is_bt\":true,\"obs_algo\":2,\"pingDelay\":30,\"randomPing\":41}]}";

    final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void connectStartTimeIsZeroWhileConnectingATimeOnceConnectedAndMinusOneAfter() {
        // Before anything is stored, the getter answers -1.
        assertEquals(-1L, ActivityFilter.getConnectStartTime(ctx));
        // Storing 0 marks connecting, and getStartTime reads the same stored value as
        // getConnectStartTime.
        ActivityFilter.setConnectTime(ctx, 0L);
        assertEquals(0L, ActivityFilter.getStartTime(ctx));
        ActivityFilter.setConnectTime(ctx, 1234L);
        assertEquals(1234L, ActivityFilter.getConnectStartTime(ctx));
        // A timeout sets the time back to -1 and counts one failure in the stats.
        ActivityFilter.onConnectTimeout(ctx);
        assertEquals(-1L, ActivityFilter.getStartTime(ctx));
        assertEquals(1, ActivityFilter.getConnectionStats(ctx).connFailTime);
        // setLastConnected with true counts one success.
        ActivityFilter.setLastConnected(ctx, 99L, true);
        assertEquals(1, ActivityFilter.getConnectionStats(ctx).connSuccTime);
    }

    @Test
    public void refreshResultIsStoredAsTheJsonTheMainScreenReads() throws Exception {
        ActivityFilter.saveRefreshResult(ctx, true, 42L);
        // The raw preference string is parsed as JSON, the form in which the main screen reads it.
        JSONObject json = new JSONObject(VpnUtils.getString(ctx, null, "vpn_service_manual_refresh_time", ""));
        assertTrue(json.getBoolean("isSuccessed"));
        assertEquals(42L, json.getLong("refreshTime"));
    }

    @Test
    public void referrerIsStoredEncryptedAndReadBackUnderItsName() throws Exception {
        String referrer = "utm_source=mail&source=x&uid=7";
        new SignalReceiver().onReceive(ctx, new Intent().putExtra("referrer", referrer));
        String path = AdEligibilityChecker.getStoragePath(ctx, "referrer");
        String onDisk = new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
        // The file on disk must not contain the plain text, yet decodeValue returns it unchanged.
        assertFalse(onDisk.contains("utm_source"));
        assertEquals(referrer, VpnUtils.decodeValue(path));
    }

    @Test
    public void serverListSurvivesTheEncryptedCache() {
        ServerResponse list = VpnHelper.parseVpnResponse(LIST);
        // Written with saveEncrypted under the cache path and read back by name, so both sides
        // must agree on the file name.
        VpnUtils.saveEncrypted(AdEligibilityChecker.getCachePath(ctx, "cache_server_1"), list.toString());
        ServerResponse back = VpnUtils.loadNodes(ctx, "cache_server_1");
        // Equal toString output shows nothing was lost; the checks below pin down how each kind of
        // field is parsed.
        assertEquals(list.toString(), back.toString());
        assertEquals(1300, back.defaultConfig.mtu);
        assertEquals(Collections.singletonList("8.8.8.8"), back.defaultConfig.dnsServers);
        // 443 is the first entry of the default tcp list [443,8443].
        assertEquals(443, VpnUtils.toIntArray(back.defaultConfig.tcpPorts)[0]);
        // true selects the VIP config, whose udp list starts with 53 rather than the default 500.
        assertEquals(53, VpnUtils.getUdpPorts(back, true)[0]);
        assertTrue(back.vipGroup.nodes.get(0).vip);
        // The reply's ip field becomes host.
        assertEquals("10.0.0.2", back.vipGroup.nodes.get(0).host);
        assertEquals("Tokyo", back.nodes.get(0).area);
    }

    @Test
    public void nodeJsonIsWhatParseServerReads() throws Exception {
        ServerNode node = VpnHelper.parseVpnResponse(LIST).nodes.get(0);
        // VpnManager stores it inside "vpn_last_connected_info" as {"server": node.toString()}
        String stored = new JSONObject().put("server", node.toString()).toString();
        // Unwraps the stored object and its inner string, then parses the node, as a reader of the
        // stored info does.
        ServerNode back = VpnHelper.parseServer(new JSONObject(new JSONObject(stored).getString("server")));
        assertEquals("10.0.0.1", back.host);
        assertEquals("jp", back.countryCode);
        assertEquals("k1", back.key);
        // obs_algo becomes algo, is_bt becomes supportBt, and a missing is_vip reads as false.
        assertEquals(2, back.algo);
        assertTrue(back.supportBt);
        assertFalse(back.vip);
        assertEquals(40, back.load);
        assertEquals(30, back.pingDelay);
        assertEquals(41, back.randomPing);
    }

    @Test
    public void httpFailuresMapToTheErrorCodesVpnHelperReads() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the raw query and one header, so a single call checks both URL encoding and
        // header passing.
        server.createContext("/echo", ex -> reply(ex, 200,
                ex.getRequestURI().getRawQuery() + "|" + ex.getRequestHeaders().getFirst("X-A")));
        server.createContext("/missing", ex -> reply(ex, 404, "no"));
        server.createContext("/slow", ex -> {
            try {
                // Sleeps well past the client's 300 ms read timeout.
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            reply(ex, 200, "late");
        });
        // A thread pool, so the sleeping handler doesn't hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        HttpClient client = new HttpClient();
        client.readTimeout = 300;
        try {
            // "a b" is form-encoded as a+b, and the header arrives as 1.
            assertEquals("q=a+b|1", client.fetchUrlWithParams(base + "echo",
                    Collections.singletonMap("q", "a b"), Collections.singletonMap("X-A", "1"), null));
            assertEquals(404, errorCode(client, base + "missing"));
            // The read timeout maps to 1002.
            assertEquals(1002, errorCode(client, base + "slow"));
        } finally {
            server.stop(0);
        }
        // Binding and then closing a socket leaves a port with nothing listening, so the
        // connection is refused; that maps to 1003.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        assertEquals(1003, errorCode(client, "http://127.0.0.1:" + closedPort + "/"));
    }

    /**
     * Returns VpnHelper's code for whatever fetchUrl throws and fails the test if the call
     * succeeds; the trailing return only satisfies the compiler.
     */
    static int errorCode(HttpClient client, String url) {
        try {
            client.fetchUrl(url, null);
        } catch (Exception e) {
            return VpnHelper.getErrorCode(e);
        }
        fail("no error from " + url);
        return 0;
    }

    static void reply(HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // Sends the exact body length before writing the body.
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
