/*
 * Background thread that reads the "thunder_fb" file from private storage as UTF-8 and deletes it.
 * It then hands the trimmed text to SignalReceiver.handleReferrer.
 */
package app.net.task;

import android.content.Context;

import com.garvira.skappmaster.fastvpn.receiver.SignalReceiver;

import java.io.File;

import app.base.VpnHelper;

/**
 * The main screen starts this when the marker file "thunder_fb" exists: it holds a referrer that
 * came by the Facebook route (a query string like the install referrer's). It is forwarded like an
 * install referrer, once: the file is removed.
 */
public class FbFetcher extends Thread {

    public final Context context;

    public FbFetcher(Context context) {
        // Holding the application context means the thread keeps no reference to the screen that
        // started it.
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        File file = new File(context.getFilesDir(), "thunder_fb");
        StringBuilder referrer = VpnHelper.readFile(file.getAbsolutePath(), "utf-8");
        // Deleted before forwarding, so the referrer is handled at most once even if forwarding
        // fails.
        file.delete();
        // A null read result skips forwarding.
        if (referrer != null) SignalReceiver.handleReferrer(context, referrer.toString().trim());
    }
}
