package app.signal;

/**
 * Receiver of the status view's taps (connect button and circle). The status view hands the tap
 * to the screen behind its implementation.
 */
public interface SignalListener {
}
