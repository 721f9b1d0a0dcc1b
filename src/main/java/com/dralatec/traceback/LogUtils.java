package com.dralatec.traceback;

import android.util.Log;

/**
 * The SDK's logging. Debug output is written only while logDebug is on; warnings and errors
 * always.
 */
public final class LogUtils {
    public static boolean logDebug = false;

    public static void LogDebug(String tag, String message) {
        if (logDebug) {
            Log.d(tag, message);
        }
    }

    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
