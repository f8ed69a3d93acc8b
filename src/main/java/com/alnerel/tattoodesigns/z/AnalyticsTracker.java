package com.alnerel.tattoodesigns.z;

import android.content.Context;

import com.alnerel.tattoodesigns.aa.Logger;

/**
 * Records screens, install sources and events. No analytics service is used: each record goes
 * to the app log under the tag "Analytics".
 */
public class AnalyticsTracker {
    private static final String TAG = "Analytics";

    /**
     * Only logs the package name. There is nothing to set up.
     */
    public static void init(Context context) {
        Logger.log(TAG, "init " + context.getPackageName());
    }

    public static void trackScreen(Context context, String screen) {
        Logger.log(TAG, "screen: " + screen);
    }

    public static void trackSource(Context context, String source) {
        Logger.log(TAG, "source: " + source);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        // A null part shows as "null" in the log line.
        Logger.log(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
