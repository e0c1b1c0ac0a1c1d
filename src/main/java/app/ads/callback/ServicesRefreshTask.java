/*
 * Runnable that stops the services screen's pull-to-refresh spinner by calling
 * setRefreshing(false) on the activity's refreshLayout.
 */
package app.ads.callback;

import com.garvira.skappmaster.fastvpn.activity.ServicesActivity;

public class ServicesRefreshTask implements Runnable {

    public final ServicesActivity activity;

    public ServicesRefreshTask(ServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.refreshLayout.setRefreshing(false);
    }
}
