package standin.api;

import android.text.format.DateUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardProtocolFamily;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the app's own API server, which can't be had here: a small HTTP server on loopback
 * answering the endpoints ServerCache.buildUrl names (device registration, the server list from
 * stubs/api/servers.json, version info, VIP status, referral upload, statistics) plus hello.txt and
 * a connectivity check (generate_204). VIP status and purchases are a billing stand-in: unpaid
 * unless a test calls setVipPaid(true). A registration from a device id that the data file lists in
 * "blocked_devices" is refused with HTTP 400. It also runs the nodes its list names: on every node
 * address (127.0.0.x) one port answers UDP by echo and accepts TCP (echo), so the engine's pings
 * and connects measure a real round trip; a node marked "down" is listed but gets no port. It
 * implements no VPN protocol.
 */
public final class ApiServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Selector selector;
    private final Thread nodeThread;
    private final String serverList;
    private final String version;
    private final Set<String> blockedDevices = new HashSet<>();
    private final Map<String, long[]> devices = new ConcurrentHashMap<>();
    private final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final AtomicLong nextUserId = new AtomicLong(1000);
    private volatile boolean vipPaid;

    public static ApiServer start() {
        try {
            return new ApiServer();
        } catch (Exception e) {
            throw new IllegalStateException("API stand-in did not start", e);
        }
    }

    private ApiServer() throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("api.data", "stubs/api/servers.json"))), StandardCharsets.UTF_8));
        version = ((JSONObject) data.remove("version")).toString();
        data.remove("_stands_for");
        JSONArray blocked = (JSONArray) data.remove("blocked_devices");
        for (int i = 0; blocked != null && i < blocked.length(); i++) blockedDevices.add(blocked.getString(i));
        List<String> hosts = new ArrayList<>();
        collectHosts(data, hosts);
        collectHosts(data.optJSONObject("vip"), hosts);
        selector = Selector.open();
        int port = bindNodes(hosts);
        serverList = data.toString().replace("@base\\/", base).replace("\"@port\"", String.valueOf(port));
        nodeThread = new Thread(this::serveNodes, "api-standin-nodes");
        nodeThread.setDaemon(true);
        nodeThread.start();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-standin-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The base URL the app is pointed at (pref "api_2"); ends with '/'. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Test-only: what the billing stand-in answers. */
    public void setVipPaid(boolean paid) {
        vipPaid = paid;
    }

    /** Query and body of every request to path (e.g. "v2/invite/"), oldest first. */
    public List<String> received(String path) {
        return received.getOrDefault(path, Collections.emptyList());
    }

    public synchronized void stop() {
        if (!selector.isOpen()) return;
        http.stop(0);
        pool.shutdownNow();
        try {
            for (SelectionKey k : selector.keys()) k.channel().close();
            selector.close();
        } catch (IOException ignored) {
        }
    }

    private static void collectHosts(JSONObject group, List<String> hosts) {
        if (group == null || group.optJSONArray("server") == null) return;
        for (int i = 0; i < group.optJSONArray("server").length(); i++) {
            JSONObject node = group.optJSONArray("server").optJSONObject(i);
            if (!node.optBoolean("down")) hosts.add(node.optString("ip"));
        }
    }

    /** One port on every node address, UDP and TCP; retried when a later address has it taken. */
    private int bindNodes(List<String> hosts) throws IOException {
        for (int attempt = 0; ; attempt++) {
            int port = 0;
            try {
                for (String h : hosts) {
                    DatagramChannel udp = DatagramChannel.open(StandardProtocolFamily.INET);
                    udp.bind(new InetSocketAddress(h, port)).configureBlocking(false);
                    udp.register(selector, SelectionKey.OP_READ);
                    port = ((InetSocketAddress) udp.getLocalAddress()).getPort();
                    ServerSocketChannel tcp = ServerSocketChannel.open();
                    tcp.bind(new InetSocketAddress(h, port)).configureBlocking(false);
                    tcp.register(selector, SelectionKey.OP_ACCEPT);
                }
                return port;
            } catch (IOException e) {
                for (SelectionKey k : selector.keys()) k.channel().close();
                selector.selectNow();
                if (attempt >= 4) throw e;
            }
        }
    }

    private void serveNodes() {
        ByteBuffer buf = ByteBuffer.allocate(65536);
        try {
            while (selector.isOpen()) {
                selector.select();
                for (SelectionKey k : selector.selectedKeys()) {
                    buf.clear();
                    if (k.isAcceptable()) {
                        SocketChannel c = ((ServerSocketChannel) k.channel()).accept();
                        if (c != null) c.configureBlocking(false).register(selector, SelectionKey.OP_READ);
                    } else if (k.channel() instanceof DatagramChannel) {
                        DatagramChannel d = (DatagramChannel) k.channel();
                        java.net.SocketAddress from = d.receive(buf);
                        if (from != null) d.send(buf.flip(), from);
                    } else {
                        SocketChannel c = (SocketChannel) k.channel();
                        try {
                            if (c.read(buf) < 0) c.close();
                            else c.write(buf.flip());
                        } catch (IOException e) {
                            c.close();
                        }
                    }
                }
                selector.selectedKeys().clear();
            }
        } catch (Exception ignored) {
            // closed by stop()
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>()))
                .add((query == null ? "" : query) + (body.isEmpty() ? "" : "\n" + body));
        int code = 200;
        String answer;
        switch (path) {
            case "hello.txt":
                answer = "hello";
                break;
            case "json":
                answer = "{\"status\":\"success\",\"countryCode\":\"US\",\"isp\":\"Loopback\",\"org\":\"Loopback\",\"regionName\":\"Local\",\"city\":\"Local\",\"query\":\""
                        + ex.getRemoteAddress().getAddress().getHostAddress() + "\"}";
                break;
            case "generate_204":
                code = 204;
                answer = "";
                break;
            case "v2/device/":
                if (blockedDevices.contains(param(query, "dev_id"))) {
                    code = 400;
                    answer = "{\"status\":\"blocked\"}";
                } else {
                    answer = register(param(query, "dev_id"));
                }
                break;
            case "v2/server/":
                answer = serverList;
                break;
            case "v2/version/":
                answer = version;
                break;
            case "vip/v2/status/":
                answer = "{\"status\":\"success\",\"is_vip\":" + vipPaid + ",\"expire_time\":"
                        + (vipPaid ? System.currentTimeMillis() + 30L * DateUtils.DAY_IN_MILLIS : 0) + "}";
                break;
            case "vip/v2/purchase/":
                answer = "{\"status\":\"fail\",\"is_vip\":" + vipPaid + "}";
                break;
            case "v2/invite/":
            case "v2/connection/":
            case "v2/feedback/":
            case "v2/scan/":
                answer = "{\"status\":\"success\"}";
                break;
            default:
                code = 404;
                answer = "{\"status\":\"not_found\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".txt") ? "text/plain" : "application/json");
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (code != 204) out.write(bytes);
        }
    }

    /** A device keeps its user id and token; an unnamed one gets a new user each time. */
    private String register(String deviceId) {
        long[] user = devices.computeIfAbsent(deviceId == null ? "anon-" + nextUserId.get() : deviceId,
                d -> new long[]{nextUserId.incrementAndGet(), Math.abs(d.hashCode() * 2654435761L) + 1});
        return "{\"status\":\"success\",\"user_id\":" + user[0] + ",\"user_token\":" + user[1] + "}";
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(name)) return kv.substring(i + 1);
        }
        return null;
    }
}
