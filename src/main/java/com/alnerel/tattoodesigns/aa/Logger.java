/*
 * Every debug alias ends in log() and every exception alias ends in trackException(), so changing
 * those two methods changes every caller. Exceptions always go out at error level with their stack
 * trace.
 */
package com.alnerel.tattoodesigns.aa;

import android.content.Context;
import android.util.Log;

/**
 * Logcat logging under the several names the screens call.
 */
public class Logger {
    private static final String TAG = "TattooDesigns";

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null", so Log.d always gets a string.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        log(tag, msg);
    }

    /** Logs an exception with the stack trace under the tag (the app's own tag when null). */
    public static void trackException(Context context, String tag, Exception e) {
        Log.e(tag != null ? tag : TAG, String.valueOf(e), e);
    }

    public static void logException(Exception e) {
        // Passes no context and the app's own TAG, so every one-argument exception alias below
        // logs under that single tag, logWarning included.
        trackException(null, TAG, e);
    }

    public static void logError(Exception e) {
        logException(e);
    }

    public static void logWarning(Exception e) {
        logException(e);
    }

    public static void reportException(Exception e) {
        logException(e);
    }

    public static void error(Exception e) {
        logException(e);
    }

    public static void warn(Exception e) {
        logException(e);
    }

    public static void logTaggedException(Context context, String tag, Exception e) {
        trackException(context, tag, e);
    }

    public static void report(Context context, String tag, Exception e) {
        trackException(context, tag, e);
    }
}
