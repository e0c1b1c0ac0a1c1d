/*
 * Formats a message with optional arguments and an optional throwable's stack trace, then writes
 * it to logcat under the image loader's tag.
 */
package app.util.log;

import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

public final class Logger {

	public static volatile boolean enabled;

	public static void log(final int priority, final Throwable throwable, final String pattern, final Object... args) {
		String msg = pattern;
		if (args.length > 0) msg = String.format(pattern, args);
		if (throwable != null) {
			// A null pattern falls back to the throwable's own message before the stack trace is
			// appended.
			if (msg == null) msg = throwable.getMessage();
			msg = String.format("%1$s\n%2$s", msg, Log.getStackTraceString(throwable));
		}
		Log.println(priority, ImageLoader.TAG, msg);
	}

	public static void warn(final String message, final Object... args) {
		log(Log.WARN, null, message, args);
	}
}
