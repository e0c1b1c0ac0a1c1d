/*
 * Base for one-shot background requests. execute() calls onStart on the calling thread, then runs
 * run() on a new thread named after the subclass. That thread posts exactly one of onSuccess or
 * onFailure to the main looper.
 */
package app.vpn.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A request run off the main thread: execute() reports onStart, runs {@link #run()} on a worker
 * thread, then onSuccess(result) or onFailure(), all on the main thread.
 */
public abstract class NetworkRequest {
    public RequestCallback callback;

    public interface RequestCallback {
        void onStart();

        void onSuccess(Object result);

        void onFailure();
    }

    /** The work; anything it throws means failure. */
    protected abstract Object run() throws Exception;

    public void execute() {
        final Handler main = new Handler(Looper.getMainLooper());
        // The callback is captured once, so setting callback after execute() does not redirect
        // this request's result.
        final RequestCallback cb = callback;
        if (cb != null) cb.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = NetworkRequest.this.run();
                } catch (Throwable e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) cb.onFailure();
                        }
                    });
                    return;
                }
                final Object value = result;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) cb.onSuccess(value);
                    }
                });
            }
        }, getClass().getSimpleName()).start();
    }
}
