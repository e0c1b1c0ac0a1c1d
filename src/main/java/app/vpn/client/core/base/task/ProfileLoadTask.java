/*
 * Runs a VIP status check inside a WorkTask. It returns quietly when there is no app instance or a
 * check is already running. A failed check becomes an exception, so the callback reports failure.
 */
package app.vpn.client.core.base.task;

import com.garvira.skappmaster.fastvpn.app.AppContext;

import app.net.task.VipStatusChecker;
import app.vpn.client.core.common.work.WorkTask;

/**
 * Reloads the user's VIP status after a purchase, on the task's own thread.
 */
public class ProfileLoadTask extends WorkTask {

    @Override
    public void work() throws Exception {
        if (AppContext.instance == null || VipStatusChecker.running) return;
        if (!new VipStatusChecker(AppContext.instance).check()) throw new IllegalStateException("VIP status not loaded");
    }
}
