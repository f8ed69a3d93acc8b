package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Facebook Audience Network SDK's AdSettings, reduced to the test switch of the
 * stand-in ads: by default every load answers "no fill"; a test may call setFill(true) to get
 * filled (empty) ads. Never contacts a network.
 */
public class AdSettings {
    static boolean fill;

    /** Test switch: true makes later loads succeed. */
    public static void setFill(boolean on) {
        fill = on;
    }

    /** Runs an ad's answer later on the main thread, as the SDK's callbacks arrive. */
    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
