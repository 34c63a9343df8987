package com.pelvatix.ads;

import android.util.Log;

/**
 * Writes the SDK's log messages through {@link Log}, tagged with the simple name of the class that
 * owns the logger. Which levels are written follows Android's own setting for the SDK's tag
 * ({@code adb shell setprop log.tag.PelvatixAds DEBUG}), INFO and above by default.
 */
public class Logger {

    private static final String SDK_TAG = "PelvatixAds";

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    /**
     * @param level An android.util.Log level, such as {@link Log#DEBUG}.
     * @return Whether messages of that level are written.
     */
    public static boolean isLogLevelEnabled(int level) {
        return Log.isLoggable(SDK_TAG, level);
    }

    public void d(String message) {
        d(message, null);
    }

    public void d(String message, Throwable throwable) {
        if (isLogLevelEnabled(Log.DEBUG)) {
            Log.d(tag, message, throwable);
        }
    }

    public void i(String message) {
        if (isLogLevelEnabled(Log.INFO)) {
            Log.i(tag, message);
        }
    }

    public void w(String message) {
        if (isLogLevelEnabled(Log.WARN)) {
            Log.w(tag, message);
        }
    }

    public void e(String message) {
        e(message, null);
    }

    public void e(String message, Throwable throwable) {
        if (isLogLevelEnabled(Log.ERROR)) {
            Log.e(tag, message, throwable);
        }
    }
}
