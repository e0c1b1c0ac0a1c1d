/*
 * Holds a countdown's length and step in seconds plus a listener. The inner Ticker, an Android
 * CountDownTimer, turns the remaining milliseconds into whole seconds for onCountdownTick and
 * clears timer before onCountdownFinish.
 */
package app.vpn.client.core.helper;

import android.os.CountDownTimer;

/**
 * A countdown in whole seconds. The owner builds the {@link Ticker} itself and forwards its ticks
 * and finish to {@link #listener}.
 */
public class CountdownTimerTask {

    public int durationSeconds;
    public int intervalSeconds;
    public CountdownListener listener;
    public Ticker timer;

    public CountdownTimerTask(int durationSeconds, int intervalSeconds) {
        this.durationSeconds = durationSeconds;
        this.intervalSeconds = intervalSeconds;
    }

    /** Both callbacks are optional. */
    public interface CountdownListener {
        default void onCountdownTick(int secondsLeft) {
        }

        default void onCountdownFinish() {
        }
    }

    public class Ticker extends CountDownTimer {

        public Ticker(long millisInFuture, long intervalMillis) {
            super(millisInFuture, intervalMillis);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Rounds up: 1500 ms left reports 2 and 1 ms reports 1, so while any time is left the
            // tick shows at least 1.
            if (listener != null) listener.onCountdownTick((int) ((millisUntilFinished + 999) / 1000));
        }

        @Override
        public void onFinish() {
            // Cleared first, so the listener sees no running timer when it is told of the finish.
            timer = null;
            if (listener != null) listener.onCountdownFinish();
        }
    }
}
