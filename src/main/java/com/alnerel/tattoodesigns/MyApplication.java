package com.alnerel.tattoodesigns;

import android.app.Application;
import android.graphics.Bitmap;

import com.alnerel.tattoodesigns.aa.AdCallback;
import com.alnerel.tattoodesigns.aa.AdPolicy;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.android.objects.ImageData;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Start code: configures the image loader every screen uses, keeps the direct (between screens)
 * interstitial ready, and holds the ideas list across a recreated MyIdeasActivity.
 */
public class MyApplication extends Application {
    private InterstitialAd directAd;
    private AdCallback directAdCallback;
    private ArrayList<ImageData> imageDataList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.init(this);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        // The disk cache limit is 50 * 1024 * 1024 = 52,428,800 bytes.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .diskCacheSize(50 * 1024 * 1024)
                .imageDownloader(new BaseImageDownloader(this) {
                    /** A plain path (the album's rows) is read as a file; the caches keep the path as key. */
                    @Override
                    protected InputStream getStreamFromOtherSource(String uri, Object extra) throws IOException {
                        return uri.startsWith("/") ? getStreamFromFile("file://" + uri, extra) : super.getStreamFromOtherSource(uri, extra);
                    }
                })
                .build());
    }

    /**
     * Shows the preloaded direct ad and answers the callback when it closes. Without a loaded ad
     * the callback is answered at once with false and a load starts for next time.
     */
    public void showDirectAdWithCallback(AdCallback callback) {
        if (directAd != null && directAd.isLoaded()) {
            // Stored before show() so that onAdClosed can answer this caller.
            directAdCallback = callback;
            AdPolicy.recordDirectAdShown(this);
            // This time stamp is what AdPolicy.canShowAd measures impressions_interval from.
            AppUtils.put(this, "previous_load_add_timemills", System.currentTimeMillis());
            directAd.show();
        } else {
            // The caller is not kept waiting: a load starts for next time and the answer is false
            // at once.
            loadDirectAdNow();
            if (callback != null) {
                callback.onResult(false);
            }
        }
    }

    /**
     * Starts loading the direct ad unless one is already there or on its way.
     */
    public void loadDirectAdNow() {
        if (directAd != null) {
            return;
        }
        final InterstitialAd ad = new InterstitialAd(this);
        // Set before loadAd, so a call made while loading returns early instead of creating a
        // second ad.
        directAd = ad;
        ad.setAdUnitId(AppUtils.getString(this, "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID"));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdPolicy.incrementDirectAdError(MyApplication.this);
                // Only cleared when this ad is still the current one, since a refresh may already
                // have replaced it.
                if (directAd == ad) {
                    directAd = null;
                }
            }

            @Override
            public void onAdClosed() {
                // State is cleared before reloading and answering, so a callback that asks for
                // another ad finds a new load under way.
                AdCallback callback = directAdCallback;
                directAdCallback = null;
                directAd = null;
                loadDirectAdNow();
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Drops a loaded direct ad and loads a fresh one.
     */
    public void refreshDirectAd() {
        // While a shown ad awaits its close it is kept, so onAdClosed still answers that caller
        // and the load below does nothing.
        if (directAdCallback == null) {
            directAd = null;
        }
        loadDirectAdNow();
    }

    /**
     * Keeps a copy, so the caller may clear its own list and restore from this one.
     */
    public void setImageDataList(ArrayList<ImageData> list) {
        imageDataList = new ArrayList<>(list);
    }

    public ArrayList<ImageData> getImageDataList() {
        // Returns the stored list itself, not a copy.
        return imageDataList;
    }
}
