package com.pelvatix.ads.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the runnable later on the UI thread.
     */
    public static void postOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }
}
