package standin.ads;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the two ad networks (not a real ad SDK): the Facebook-style and Google-style SDK
 * stand-ins in this source root ask it whether an ad is on offer. By default neither network has
 * one, so every load answers with an error; a test calls serve(...) to put an ad on offer.
 */
public final class AdNetworks {

    public static final Network FACEBOOK = new Network();
    public static final Network GOOGLE = new Network();

    private AdNetworks() {
    }

    /** Both networks back to "no ad", counters to zero. */
    public static void reset() {
        FACEBOOK.serveNothing();
        GOOGLE.serveNothing();
    }

    /** Runs an SDK answer on the main thread, after the caller's own code has returned. */
    public static void answer(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** One network: the ad it serves (or none) and how often it was asked. */
    public static final class Network {
        public String title;
        public String body;
        public String callToAction;
        public Drawable icon;
        public boolean filled;
        private int requests;
        private int shown;

        /** Every later load of this network gets an ad with these assets. */
        public void serve(String title, String body, String callToAction, Drawable icon) {
            this.title = title;
            this.body = body;
            this.callToAction = callToAction;
            this.icon = icon;
            this.filled = true;
        }

        public void serveNothing() {
            filled = false;
            title = body = callToAction = null;
            icon = null;
            requests = 0;
            shown = 0;
        }

        /** Ad loads asked of this network since the last reset. */
        public int requests() {
            return requests;
        }

        /** Full-screen ads shown since the last reset. */
        public int shown() {
            return shown;
        }

        /** Called by the SDK stand-ins on each load. */
        public void countRequest() {
            requests++;
        }

        public void countShown() {
            shown++;
        }
    }
}
