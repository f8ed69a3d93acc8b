package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network SDK's NativeAd: a load answers "no fill" (or loaded,
 * see AdSettings.setFill) on the main thread. Never contacts a network.
 */
public class NativeAd implements Ad {
    /** Which media to cache before reporting the load. */
    public enum MediaCacheFlag { ALL }

    private AdListener listener;

    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * The flag is ignored, and nothing is downloaded or cached.
     */
    public void loadAd(MediaCacheFlag flag) {
        final boolean filled = AdSettings.fill;
        AdSettings.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (filled) listener.onAdLoaded(NativeAd.this);
                else listener.onError(NativeAd.this, new AdError());
            }
        });
    }

    /** No view is ever registered for clicks by the stand-in. */
    public void unregisterView() {
    }

    public void destroy() {
        listener = null;
    }
}
