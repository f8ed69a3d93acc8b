package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Stand-in for the Google Mobile Ads SDK's MobileAds entry point, plus the test switch of the
 * stand-in ads: by default every load answers "no fill" (error code 3); a test may call
 * setFill(true) to get filled (empty) ads. Never contacts a network.
 */
public class MobileAds {
    static final int ERROR_NO_FILL = 3;
    static boolean fill;
    private static Rewarded rewarded;

    /** Test switch: true makes later loads succeed. */
    public static void setFill(boolean on) {
        fill = on;
    }

    /** Nothing to set up: the stand-in has no server to register with. */
    public static void initialize(Context context, String appId) {
    }

    /** The one rewarded video instance of the running application. */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        Context app = context.getApplicationContext();
        if (rewarded == null || rewarded.app != app) rewarded = new Rewarded(app);
        return rewarded;
    }

    /** Runs an ad's answer later on the main thread, as the SDK's callbacks arrive. */
    static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** Rewarded video: a shown, loaded video reports opened, started, rewarded and closed. */
    private static class Rewarded implements RewardedVideoAd {
        final Context app;
        RewardedVideoAdListener listener;
        boolean loaded;

        Rewarded(Context app) {
            this.app = app;
        }

        public void setRewardedVideoAdListener(RewardedVideoAdListener l) {
            listener = l;
        }

        public boolean isLoaded() {
            return loaded;
        }

        public void loadAd(String adUnitId, AdRequest request) {
            final boolean filled = fill;
            post(new Runnable() {
                public void run() {
                    loaded = filled;
                    if (listener == null) return;
                    if (loaded) listener.onRewardedVideoAdLoaded();
                    else listener.onRewardedVideoAdFailedToLoad(ERROR_NO_FILL);
                }
            });
        }

        public void show() {
            if (!loaded) return;
            loaded = false;
            final RewardedVideoAdListener l = listener;
            post(new Runnable() {
                public void run() {
                    if (l == null) return;
                    l.onRewardedVideoAdOpened();
                    l.onRewardedVideoStarted();
                    // A fixed reward of one "reward"; the SDK takes type and amount from the ad
                    // unit's settings.
                    l.onRewarded(new RewardItem() {
                        public String getType() {
                            return "reward";
                        }

                        public int getAmount() {
                            return 1;
                        }
                    });
                    l.onRewardedVideoAdClosed();
                }
            });
        }

        /** Nothing plays between pause and resume in the stand-in. */
        public void resume(Context context) {
        }

        public void pause(Context context) {
        }

        public void destroy(Context context) {
            listener = null;
            loaded = false;
        }
    }
}
