/*
 * Runnable that starts the splash screen's flow by calling initSplashFlow on the held
 * SplashActivity.
 */
package app.ads.callback;

import com.garvira.skappmaster.fastvpn.activity.SplashActivity;

public class SplashStartTask implements Runnable {

    public final SplashActivity activity;

    public SplashStartTask(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.initSplashFlow();
    }
}
