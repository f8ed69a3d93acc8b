package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Facebook Audience Network SDK's banner AdView: an empty view whose load answers
 * "no fill" (or loaded, see AdSettings.setFill) on the main thread. Never contacts a network.
 */
public class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        // The placement and size are ignored, so the view stays empty.
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd() {
        final boolean filled = AdSettings.fill;
        AdSettings.post(new Runnable() {
            public void run() {
                if (listener == null) return;
                if (filled) listener.onAdLoaded(AdView.this);
                else listener.onError(AdView.this, new AdError());
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
