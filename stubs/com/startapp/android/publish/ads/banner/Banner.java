package com.startapp.android.publish.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * Stand-in for the StartApp SDK's Banner: an empty view that loads itself when made and tells its
 * listener on the main thread that no ad came (or that one did, see StartAppSDK.setFill). Never
 * contacts a network.
 */
public class Banner extends FrameLayout {
    private BannerListener listener;

    public Banner(Context context) {
        super(context);
        new StartAppAd(context).loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            public void onReceiveAd(Ad ad) {
                if (listener != null) listener.onReceiveAd(Banner.this);
            }

            public void onFailedToReceiveAd(Ad ad) {
                if (listener != null) listener.onFailedToReceiveAd(Banner.this);
            }
        });
    }

    public void setBannerListener(BannerListener bannerListener) {
        listener = bannerListener;
    }
}
