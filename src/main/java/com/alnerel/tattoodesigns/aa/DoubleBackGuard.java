package com.alnerel.tattoodesigns.aa;

import android.os.SystemClock;

/**
 * "Press back again to exit": the first press starts a window, a press inside it may exit.
 */
public class DoubleBackGuard {
    /**
     * Static, so one window is shared by all screens. It is 0 until the first startTimer, so
     * canExit starts false.
     */
    private static long windowEnd;

    /** True while the window started by the last startTimer call is still running. */
    public static boolean canExit() {
        // uptimeMillis ignores wall-clock changes and stops during deep sleep.
        return SystemClock.uptimeMillis() < windowEnd;
    }

    public static void startTimer(long ms) {
        windowEnd = SystemClock.uptimeMillis() + ms;
    }
}
