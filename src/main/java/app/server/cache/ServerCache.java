/*
 * Keeps a shared list of API base addresses, each with the latency and error from its last probe,
 * and builds request URLs from the entry at the current index. loadServers seeds the list, and
 * each ServerLatencyTask probes one address, records the result and re-sorts the list so the
 * best-ranked entries come first. currentServerUrl and nextServer read and rotate the index.
 * Because sorting reorders entries while currentIndex is only a position, the address it selects
 * can change after a probe. Each method here that touches servers or currentIndex locks on the
 * ServerCache class.
 */
package app.server.cache;

import android.content.Context;
import android.text.TextUtils;

import app.data.store.SettingsStore;
import app.vpn.util.net.HttpClient;
import app.ad.AdEligibilityChecker;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/***
 * Keeps the API server addresses together with their measured latency and picks the one in use.
 */
public class ServerCache{

    public static enum ApiEndpoint{
        Activited,
        Servers,
        Invite,
        Feedback,
        Updates,
        Scan,
        Vip,
        VipStatus,
        Stat_Connection

    }

    /**
     * Takes the current base address, or the default base if that is empty, and appends the
     * endpoint's path directly. The base must therefore end with a slash: a base ending in a slash
     * plus Servers gives that base followed by v2/server/.
     */
    public static String buildUrl(ApiEndpoint e) {
        // Java monitors are reentrant, so the nested lock taken by currentServerUrl does not block
        // here.
        synchronized (ServerCache.class) {

            StringBuilder endpointUrl = new StringBuilder();
            String serverUrl = currentServerUrl();
            endpointUrl.append(TextUtils.isEmpty(serverUrl) ? "https://main-api.example/" : serverUrl);

            if (e == ApiEndpoint.Activited) {
                endpointUrl.append("v2/device/");
            } else if (e == ApiEndpoint.Servers) {
                endpointUrl.append("v2/server/");
            } else if (e == ApiEndpoint.Invite) {
                endpointUrl.append("v2/invite/");
            } else if (e == ApiEndpoint.Feedback) {
                endpointUrl.append("v2/feedback/");
            } else if (e == ApiEndpoint.Updates) {
                endpointUrl.append("v2/version/");
            } else if (e == ApiEndpoint.Scan) {
                endpointUrl.append("v2/scan/");
            } else if (e == ApiEndpoint.Stat_Connection) {
                endpointUrl.append("v2/connection/");
            } else if (e == ApiEndpoint.Vip) {
                endpointUrl.append("vip/v2/purchase/");
            } else if (e == ApiEndpoint.VipStatus) {
                endpointUrl.append("vip/v2/status/");
            }

            return endpointUrl.toString();
        }
    }

    ///////////////////////////////////////////////////////////////
    // Server list and latency
    ///////////////////////////////////////////////////////////////

    public static HttpClient client = HttpClient.getInstance();
    public static volatile List<ServerEntry> servers = new ArrayList<ServerEntry>();
    /**
     * This is a position in servers, not an identity. -1 means no address has been chosen yet and
     * becomes 0 on the first read.
     */
    public static int currentIndex = -1;

    /**
     * 获取当前地址
     */
    public static String currentServerUrl() {
        synchronized (ServerCache.class) {

            // An empty list returns the default base and leaves currentIndex unchanged.
            if (servers.size() <= 0) {
                return "https://main-api.example/";
            }

            if (currentIndex == -1)
                currentIndex = 0;

            // If the index points past the end, it wraps to the first entry, so a stale index
            // never throws.
            if (currentIndex >= servers.size())
                currentIndex = 0; //reset

            return servers.get(currentIndex).url;
        }
    }

    /**
     * 切到下一个地址
     */
    public static void nextServer() {
        synchronized (ServerCache.class) {
            // Advances round-robin. With an empty list, the index ends at 0, not -1, and
            // currentServerUrl still returns the default base.
            currentIndex++;

            if (currentIndex >= servers.size())
                currentIndex = 0;
        }
    }

    /**
     * 记录服务器地址的测速内容
     */
    public static void recordResult(String url, long latency, Exception e){
        // The URL is the key: an address already in the list is updated in place, so repeated
        // calls never add duplicates, and new addresses are appended at the end. Null or empty
        // URLs are ignored.
        synchronized(ServerCache.class){

            if(TextUtils.isEmpty(url)) return;

            ServerEntry entry = findServer(url);
            if ( entry == null) {
                entry = new ServerEntry(url, latency, e);
                servers.add(entry);
            } else {
                entry.url = url;
                entry.latency = latency;
                entry.error = e;
            }
        }
    }

    /**
     * 找到对应的地址
     */
    public static ServerEntry findServer(String url) {
        synchronized(ServerCache.class){
            if(TextUtils.isEmpty(url)) return null;
            if( servers.size() > 0 ){
                for(ServerEntry entry : servers)
                    if(TextUtils.equals(entry.url,url)){
                        return entry;
                    }
            }
            return null;
        }
    }

    /**
     * 加载服务器地址
     */
    public static void loadServers(Context context){
        synchronized(ServerCache.class){

            // Seeding again resets existing entries to latency -1 with no error, which marks them
            // untested. Any of the three settings keys that yields null or empty is skipped by
            // recordResult.
            recordResult("https://main-api.example/", -1, null );

            recordResult(AdEligibilityChecker.getString(context,"api_2",null) , -1, null );
            recordResult(AdEligibilityChecker.getString(context,"api_3",null) , -1, null );
            recordResult(AdEligibilityChecker.getString(context,"api_4",null) , -1, null );

        }

    }

    /**
     * 查询是否所有地址都还未测速
     */
    public static boolean hasUntestedServers() {
        // Ends true when no entry has a positive latency or a recorded error, including when the
        // list is empty. Seeded entries at -1 with no error count as untested.
        boolean anyAlreadyTested = false;

        try {
            if (SettingsStore.getInstance() == null)
                throw new NullPointerException();
        } catch (Throwable t) { t.printStackTrace(); }

        synchronized (ServerCache.class) {
            for (ServerEntry entry : servers) {
                if (entry.latency > 0 || entry.error != null) {
                    anyAlreadyTested = true;
                    break;
                }
            }
        }

        return anyAlreadyTested == false;
    }

    public static class ServerEntry  implements Comparable{
        public String url;
        /**
         * A positive latency is a measured round trip in milliseconds. -1 means the address is not
         * yet probed or the probe failed, and error tells which.
         */
        public long latency;
        public Exception error;

        public ServerEntry(String url, long latency, Exception e) {
            this.url = url;
            this.latency = latency;
            this.error = e;
        }

        // Returns:
        // negative number if this object is less than o, positive number if this object is greater than o, zero if equals
        @Override
        public int compareTo(Object o) {
            // Measured entries sort before negative ones, fastest first. Among two negative
            // entries, one without an error ranks first, then a non-timeout error, then a timeout.
            // Equal latencies, equal ranks and a latency of 0 compare as equal.
            ServerEntry other = (ServerEntry)o;

            if (this.latency > 0 && other.latency < 0)
                return -1;

            if (this.latency < 0 && other.latency > 0)
                return 1;

            if (this.latency > 0 && other.latency > 0){
                return Long.compare(this.latency, other.latency);
            }else{
                if (this.latency < 0 && other.latency < 0){

                    //both servers failed: rank no error 0, a non-timeout error 1, a timeout 2
                    int rank = this.error == null ? 0 : this.error instanceof SocketTimeoutException ? 2 : 1;
                    int otherRank = other.error == null ? 0 : other.error instanceof SocketTimeoutException ? 2 : 1;
                    return Integer.compare(rank, otherRank);
                }
            }

            return 0;
        }
    }

    public static class ServerLatencyTask implements Runnable {
        public String url;

        public ServerLatencyTask(String url){
            this.url = url;
        }
        @Override
        public void run() {
            // Stays -1 if the request throws, so a failed probe sorts after every measured one.
            long latency = -1;
            Exception e = null;

            try {
                // Timing uses the wall clock in milliseconds. A reply in under 1 ms gives 0, which
                // hasUntestedServers does not count as tested and compareTo treats as equal to any
                // entry.
                long start = System.currentTimeMillis();

                // hello.txt is appended directly, so url must end with a slash. Only the request's
                // success and elapsed time are used, and the value get returns is ignored.
                client.get(url + "hello.txt", null);

                latency = System.currentTimeMillis() - start;

            } catch (Exception ex) {
                e = ex;
            }

            try {
                // Recording and sorting happen under two separate holds of the class lock, so
                // another thread can read or change the list between them.
                recordResult(url, latency, e);

                synchronized(ServerCache.class){
                    if(servers.size() > 0){
                        // Sorting moves the best-ranked entry to position 0, but currentIndex is
                        // not adjusted, so a nonzero index may now select a different address.
                        Collections.sort(servers);
                    }
                }
            }catch(Throwable t){
                //errors are ignored
            }
        }
    }
}
