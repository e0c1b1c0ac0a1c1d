/*
 * A thread that posts uid, utm_source and source as a form to the Invite endpoint, with headers
 * from AdEligibilityChecker. It deletes the stored referrer file only when the JSON reply has
 * status "success". Any exception or other status leaves the file in place. upload can also be
 * called directly to get the result synchronously.
 */
package lib.vpn.core.app.report.task;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.ad.AdEligibilityChecker;
import app.server.cache.ServerCache;
import app.vpn.util.net.HttpClient;

/**
 * Uploads an install referrer (the inviting uid, utm_source and source) to the API. Once the API
 * took it, the stored referrer is deleted, so later starts don't send it again.
 */
public class ReferralUploadTask extends Thread {

    public final Context context;
    public final long uid;
    public final String utmSource;
    public final String source;

    public ReferralUploadTask(Context context, long uid, String utmSource, String source) {
        // The application context is kept, so a thread that outlives its caller holds no activity.
        this.context = context.getApplicationContext();
        this.uid = uid;
        this.utmSource = utmSource;
        this.source = source;
    }

    @Override
    public void run() {
        upload();
    }

    /** True when the API accepted the referrer. */
    public boolean upload() {
        Map<String, String> form = new HashMap<>();
        form.put("uid", String.valueOf(uid));
        form.put("utm_source", utmSource);
        form.put("source", source);
        try {
            String body = HttpClient.getInstance().post(ServerCache.buildUrl(ServerCache.ApiEndpoint.Invite), form,
                    AdEligibilityChecker.getRequestHeader(context));
            // A reply such as {"status":"fail"}, or one with no status, returns false; a body that
            // isn't JSON throws and is caught below.
            if (!"success".equals(new JSONObject(body).optString("status"))) return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Reached only after the reply was accepted; the result of delete is ignored, and true is
        // returned either way.
        new File(AdEligibilityChecker.getStoragePath(context, "referrer")).delete();
        return true;
    }
}
