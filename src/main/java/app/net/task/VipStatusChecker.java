/*
 * Fetches the VIP status and saves it only when the JSON "status" is "success", with is_vip
 * defaulting to false. The static running flag tells other callers, such as ProfileLoadTask, that
 * a check is under way. start() sets it before the thread exists, and check() clears it in finally
 * whatever the outcome.
 */
package app.net.task;

import android.content.Context;

import org.json.JSONObject;

import app.ad.AdEligibilityChecker;
import app.common.ActivityHelper;
import app.server.cache.ServerCache;
import app.vpn.util.net.HttpClient;

/**
 * Asks the API whether the user has a paid plan, stores the answer (with the time it succeeded)
 * and tells the main screen to refresh the plan label (operation 100). One check at a time.
 */
public class VipStatusChecker extends Thread {

    public static volatile boolean running;

    public final Context context;

    public VipStatusChecker(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public synchronized void start() {
        // Set here as well as in check(), so the flag is already true between start() and the
        // thread reaching run().
        running = true;
        super.start();
    }

    @Override
    public void run() {
        check();
    }

    /** True when the API answered and the status was stored. */
    public boolean check() {
        running = true;
        try {
            String body = HttpClient.getInstance().fetchUrl(ServerCache.buildUrl(ServerCache.ApiEndpoint.VipStatus),
                    AdEligibilityChecker.getRequestHeader(context));
            JSONObject json = new JSONObject(body);
            if (!"success".equals(json.optString("status"))) return false;
            ActivityHelper.saveVipStatus(context, json.optBoolean("is_vip", false), json);
            AdEligibilityChecker.sendOperation(context, 100);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            running = false;
        }
    }
}
