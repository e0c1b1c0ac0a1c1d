/*
 * Tests what the app's start leaves in place (crash handler, image loader, VpnManager) and how
 * SpeedTester and ServerCache pick the API base. The ApiStandIn rule runs a local API for each
 * test. The second test stores two more candidates, a slow local server and an unreachable
 * address, then checks which base wins before and after the rule's server stops. The last test
 * checks ServerEntry ordering.
 */
package app.base.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.base.BaseApplication;
import app.server.cache.ServerCache;
import app.vpn.manager.VpnManager;
import testsupport.ApiStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app start and its API speed test. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTesterTest {
    @Rule
    public ApiStandIn api = new ApiStandIn();

    @Test
    public void appStartSetsUpCrashFilterImageLoaderAndManager() {
        // Checks the globals set by the application's start.
        assertSame(BaseApplication.crashHandler, Thread.getDefaultUncaughtExceptionHandler());
        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(VpnManager.peekInstance());

        // The crash filter swallows only the ad SDK's "Results have already been set".
        List<Throwable> forwarded = new ArrayList<>();
        // The real default handler is swapped for a collector and restored in finally, so the
        // JVM's handler is never left changed.
        Thread.UncaughtExceptionHandler saved = BaseApplication.defaultHandler;
        BaseApplication.defaultHandler = (t, e) -> forwarded.add(e);
        try {
            Throwable sdk = new IllegalStateException("Results have already been set");
            // The two throwables differ only in this stack frame, so the filter must decide by
            // where the exception was thrown, not by its message.
            sdk.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.google.android.gms.tasks.T", "set", "T.java", 1)});
            Throwable other = new IllegalStateException("Results have already been set");
            BaseApplication.crashHandler.uncaughtException(Thread.currentThread(), sdk);
            BaseApplication.crashHandler.uncaughtException(Thread.currentThread(), other);
            // Only the throwable without the SDK frame reaches the default handler.
            assertEquals(1, forwarded.size());
            assertSame(other, forwarded.get(0));
        } finally {
            BaseApplication.defaultHandler = saved;
        }
    }

    @Test
    public void fastestReachableApiBaseIsUsed() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", ex -> {
            try {
                // The delay keeps this base reachable but slower than the rule's server.
                Thread.sleep(400);
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        slow.start();
        String slowBase = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
        Application app = RuntimeEnvironment.getApplication();
        try {
            // api_3 and api_4 add the slow server and port 1 on loopback as further candidates.
            app.getSharedPreferences("veltazo", Context.MODE_PRIVATE).edit()
                    .putString("api_3", slowBase).putString("api_4", "http://127.0.0.1:1/").commit();
            new SpeedTester(app).run();
            // With every base up, the rule's server is the fastest, and buildUrl appends the
            // endpoint path to it.
            assertEquals(api.server.baseUrl() + "v2/server/", ServerCache.buildUrl(ServerCache.ApiEndpoint.Servers));

            api.server.stop();
            // With the rule's server stopped, the slow base is the only one still answering, so it
            // is chosen.
            new SpeedTester(app).run();
            assertEquals(slowBase, ServerCache.currentServerUrl());
        } finally {
            slow.stop(0);
        }
    }

    @Test
    public void tiedApiBasesKeepTheirOrderAndCompareEqual() {
        ServerCache.ServerEntry first = new ServerCache.ServerEntry("http://a/", -1, null);
        ServerCache.ServerEntry second = new ServerCache.ServerEntry("http://b/", -1, null);
        List<ServerCache.ServerEntry> untested = new ArrayList<>(Arrays.asList(first, second));
        // Collections.sort is stable, so equal entries keep their order, provided compareTo
        // returns 0 for ties, as checked below.
        Collections.sort(untested);
        assertEquals(Arrays.asList(first, second), untested);

        ServerCache.ServerEntry fast = new ServerCache.ServerEntry("http://c/", 100, null);
        // Equal latencies compare as 0 even when the URLs differ.
        assertEquals(0, fast.compareTo(new ServerCache.ServerEntry("http://d/", 100, null)));
    }
}
