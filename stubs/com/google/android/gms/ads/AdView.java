package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Mobile Ads SDK's banner AdView: an empty view whose load answers
 * "no fill" (or loaded, see MobileAds.setFill) on the main thread. Never contacts a network.
 */
public class AdView extends FrameLayout {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    /** The unit id would only address the ad server, which the stand-in never calls. */
    public void setAdUnitId(String adUnitId) {
    }

    /** The stand-in's banner is an empty view of no set size. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * Loads without a unit id or size set, unlike the SDK, which throws then.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = MobileAds.fill;
        MobileAds.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (filled) listener.onAdLoaded();
                else listener.onAdFailedToLoad(MobileAds.ERROR_NO_FILL);
            }
        });
    }

    /** Nothing runs between pause and resume in the stand-in. */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        listener = null;
    }
}
