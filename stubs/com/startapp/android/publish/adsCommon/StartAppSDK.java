package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the StartApp SDK's StartAppSDK entry point, plus the test switch of the stand-in
 * ads: by default every load answers "failed to receive"; a test may call setFill(true) to get
 * filled (empty) ads. Never contacts a network.
 */
public class StartAppSDK {
    static boolean fill;

    /** Nothing to set up: the stand-in has no server to register with. */
    public static void init(Context context, String developerId, String appId, boolean returnAds) {
    }

    /** Test switch: true makes later loads succeed. */
    public static void setFill(boolean on) {
        fill = on;
    }

    /** Runs an ad's answer later on the main thread, as the SDK's callbacks arrive. */
    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
