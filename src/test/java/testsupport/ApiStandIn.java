package testsupport;

import android.content.Context;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import app.base.ping.SpeedTester;
import standin.api.ApiServer;

/**
 * Test support: starts the API stand-in (standin.api.ApiServer) and points the app at it the way a
 * user setting would, through prefs "veltazo" key "api_2", then re-runs the app's own API speed test
 * so every ServerCache.buildUrl reaches it. As a rule: {@code @Rule public ApiStandIn api = new ApiStandIn();}
 * (Robolectric has made the Application by then; call {@link #start(Context)} before any screen starts).
 */
public class ApiStandIn extends ExternalResource {
    public ApiServer server;

    @Override
    protected void before() {
        // Runs before each test, after Robolectric has made the Application.
        server = start(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        // Null if `before` failed, so there is nothing to stop.
        if (server != null) server.stop();
    }

    /** Starts a stand-in and points the app at it; the caller stops it. */
    public static ApiServer start(Context context) {
        ApiServer server = ApiServer.start();
        point(context, server.baseUrl());
        return server;
    }

    public static void point(Context context, String baseUrl) {
        // `commit` writes synchronously, so the speed test on the next line already reads the new
        // URL.
        context.getSharedPreferences("veltazo", Context.MODE_PRIVATE).edit().putString("api_2", baseUrl).commit();
        new SpeedTester(context).run();
    }
}
