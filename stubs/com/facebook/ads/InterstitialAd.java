package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for the Facebook Audience Network SDK's InterstitialAd: a load answers "no fill" (or
 * loaded, see AdSettings.setFill) on the main thread; showing a loaded ad reports displayed then
 * dismissed. Never contacts a network.
 */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener adListener) {
        listener = adListener;
    }

    public void loadAd() {
        final boolean filled = AdSettings.fill;
        AdSettings.post(new Runnable() {
            public void run() {
                loaded = filled;
                if (listener == null) return;
                if (loaded) listener.onAdLoaded(InterstitialAd.this);
                else listener.onError(InterstitialAd.this, new AdError());
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        // Dismissed at once; the SDK waits until the user closes the ad.
        AdSettings.post(new Runnable() {
            public void run() {
                if (listener != null) listener.onInterstitialDisplayed(InterstitialAd.this);
                if (listener != null) listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
