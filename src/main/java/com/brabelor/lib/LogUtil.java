/*
 * Each method checks isDebug before calling android.util.Log, but callers still build the message
 * string, so the concatenation still runs in release builds.
 */
package com.brabelor.lib;

import android.util.Log;

import com.brabelor.BuildConfig;

/**
 * Log wrapper: writes only in debug builds, under one tag.
 */
public class LogUtil {
    private static final String TAG = "brabelor";

    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static void d(String msg) {
        if (isDebug()) Log.d(TAG, msg);
    }

    public static void i(String msg) {
        if (isDebug()) Log.i(TAG, msg);
    }

    public static void e(String msg) {
        if (isDebug()) Log.e(TAG, msg);
    }
}
