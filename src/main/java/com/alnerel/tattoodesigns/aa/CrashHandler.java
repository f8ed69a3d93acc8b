package com.alnerel.tattoodesigns.aa;

import android.content.Context;
import android.util.Log;

/**
 * Default handler for uncaught exceptions: logs the crash, then hands it on to the handler that
 * was the default before this one.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        // The handler is captured at construction. Build this object before installing it as
        // default, or it would hand crashes to itself without end.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("CrashHandler", "Uncaught exception in thread " + thread.getName(), ex);
        // With no previous handler the crash is only logged, and this method does not end the
        // process.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
