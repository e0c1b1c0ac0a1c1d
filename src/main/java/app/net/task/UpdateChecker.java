/*
 * Checks for a newer app version on its own thread: run() calls check(), which fetches the updates
 * endpoint with the request headers. The body counts only if VpnHelper.parseVersionInfo can read
 * it; then today's date is stored and the raw body is broadcast for the main screen. A failed
 * fetch or an unreadable body leaves the stored date unchanged.
 */
package app.net.task;

import android.content.Context;
import android.content.Intent;

import app.ad.AdEligibilityChecker;
import app.base.VpnHelper;
import app.server.cache.ServerCache;
import app.vpn.util.VpnUtils;
import app.vpn.util.net.HttpClient;

/**
 * The once-a-day update check: asks the API for the current version, stores today as
 * "check_update_date" once it answered, and hands the answer to the main screen (operation 101,
 * string extra "updates"), which offers the update when the code is newer.
 */
public class UpdateChecker extends Thread {

    public final Context context;

    public UpdateChecker(Context context) {
        // The application context is kept so a long request does not hold the caller's activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        check();
    }

    /** True when the API answered with version info. */
    public boolean check() {
        String body;
        try {
            body = HttpClient.getInstance().fetchUrl(ServerCache.buildUrl(ServerCache.ApiEndpoint.Updates),
                    AdEligibilityChecker.getRequestHeader(context));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // The whole raw body is sent on, not the parsed object, so the receiver parses it again.
        if (VpnHelper.parseVersionInfo(body) == null) return false;
        VpnUtils.saveInt(context, null, "check_update_date", VpnHelper.getTodayDate());
        Intent intent = AdEligibilityChecker.operationIntent(context, 101);
        intent.putExtra("updates", body);
        context.sendBroadcast(intent);
        return true;
    }
}
