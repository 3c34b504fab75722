/*
 * Static logging helpers that send messages to android.util.Log under one shared tag, gated by a
 * compile-time flag.
 */
package com.lorvotor.trial.view;

import android.util.Log;

/**
 * 日志类
 */
public class LogUtil {
    private static final String TAG = "PLA";
    /**
     * While this is false, every method here returns without logging anything.
     */
    private static final boolean DEBUG = false;

    public static void logDebug(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

    public static void logInfo(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    public static void logError(String msg) {
        if (DEBUG)
            Log.e(TAG, msg);
    }

}
