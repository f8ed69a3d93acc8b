package com.startapp.android.publish.adsCommon;

import android.content.Context;
import android.os.Bundle;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * Stand-in for the StartApp SDK's full-screen StartAppAd: a load answers "failed to receive" (or
 * received, see StartAppSDK.setFill) on the main thread; showing a received ad reports displayed
 * (and a completed video to the video listener) then hidden. The constructor keeps nothing of the
 * context, so it may run before an activity is attached. Never contacts a network.
 */
public class StartAppAd extends Ad {
    /** Kind of ad to load. */
    public enum AdMode { AUTOMATIC, REWARDED_VIDEO }

    private VideoListener videoListener;
    private boolean loaded;

    public StartAppAd(Context context) {
    }

    /** The stand-in shows no splash ad anyway. */
    public static void disableSplash() {
    }

    public void loadAd(AdMode mode, final AdEventListener listener) {
        final boolean filled = StartAppSDK.fill;
        StartAppSDK.post(new Runnable() {
            public void run() {
                loaded = filled;
                if (loaded) listener.onReceiveAd(StartAppAd.this);
                else listener.onFailedToReceiveAd(StartAppAd.this);
            }
        });
    }

    public boolean isReady() {
        return loaded;
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void showAd() {
        showAd(null);
    }

    public void showAd(final AdDisplayListener listener) {
        final boolean shown = loaded;
        loaded = false;
        StartAppSDK.post(new Runnable() {
            public void run() {
                if (listener != null && !shown) listener.adNotDisplayed(StartAppAd.this);
                if (!shown) return;
                if (listener != null) listener.adDisplayed(StartAppAd.this);
                // Fires for every shown ad whatever mode was loaded; the SDK calls it only after a
                // rewarded video.
                if (videoListener != null) videoListener.onVideoCompleted();
                if (listener != null) listener.adHidden(StartAppAd.this);
            }
        });
    }

    /*
     * Activity hooks. The SDK uses them to time and show its own automatic and exit ads; the
     * stand-in has none of those, so there is nothing to do or keep.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle state) {
    }

    public void onRestoreInstanceState(Bundle state) {
    }

    public void onBackPressed() {
    }
}
