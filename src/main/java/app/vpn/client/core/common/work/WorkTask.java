/*
 * Wraps work() so the caller learns the outcome. run() counts success only when work() returns
 * normally and prints any exception. It then calls the callback, if one is set, on the thread that
 * ran the task.
 */
package app.vpn.client.core.common.work;

/**
 * A unit of work run on its own thread ({@code thread = new Thread(task)}); the outcome goes to
 * {@link #callback}.
 */
public abstract class WorkTask implements Runnable {

    public WorkCallback callback;
    public Thread thread;

    /** Does the work; an exception counts as failure. */
    public abstract void work() throws Exception;

    @Override
    public void run() {
        boolean success = false;
        try {
            work();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (callback != null) callback.onWorkDone(this, success);
    }

    /** Optional completion callback. */
    public interface WorkCallback {
        default void onWorkDone(WorkTask task, boolean success) {
        }
    }
}
