/*
 * Shows banner, native and full-screen ads from the Facebook Audience Network, Google Mobile Ads
 * and StartApp SDKs, each gated by AdPolicy checks and by settings read through AppUtils.
 * loadBanner and loadNativeAd fill the layout view R.id.adContainer, while showInterstitialAd,
 * showDirectAd, showAdWithCallback and startActivityWithAd decide whether a full-screen ad runs
 * before or instead of navigation. The integer setting "add_data" (default 4) picks which network
 * is tried first. The flags "previous_load_banner_add_data" and "previous_load_add_data",
 * rewritten on each load, make the next request switch networks. A failed request cascades from a
 * retry to the other network and finally to StartApp, and the lifecycle overrides forward resume,
 * pause, saved state and destroy to the ad objects held in fields.
 */
package com.alnerel.tattoodesigns;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.alnerel.tattoodesigns.aa.AdCallback;
import com.alnerel.tattoodesigns.aa.AdPolicy;
import com.alnerel.tattoodesigns.aa.AppConfig;
import com.alnerel.tattoodesigns.aa.Logger;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.u.AlertHelper;
import com.alnerel.tattoodesigns.z.AnalyticsTracker;
import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.google.android.gms.ads.AdRequest;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.ads.banner.BannerListener;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.VideoListener;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

import java.util.Date;

/**
 * All ad objects, retry flags and blink state are instance fields, so each new activity instance
 * starts with bannerRetried false, no cached interstitials and an unresolved container.
 */
public class AdActivity extends AppCompatActivity {
    /**
     * Passed to every Logger call and to the AdPolicy checks on the banner, native and
     * interstitial paths; showDirectAd and showAdWithCallback pass AdPolicy.DIRECT_TAG instead.
     */
    private String logTag = "LocalBaseActivity";
    /**
     * Created lazily by showProgress on the first show request and set back to null only after a
     * dismiss of a dialog that was showing, so one instance is reused across consecutive ad loads.
     */
    private ProgressDialog progressDialog;
    /**
     * Used only by requestStoragePermission, to send the user to the settings screen once the
     * system permission prompt can no longer be shown.
     */
    public AlertHelper permissionHelper;
    /**
     * Created in the constructor, so it is bound to the constructing thread's Looper;
     * blinkRunnable is posted on it and onDestroy removes any pending blink step from it.
     */
    public Handler handler;
    /**
     * The StartApp full-screen object shared by loadStartAppInterstitial and showFallbackAd; it is
     * also the object whose resume, pause and state callbacks the lifecycle overrides forward.
     */
    private StartAppAd startAppAd;

    // Ad Vars
    private AdView facebookBannerView;
    /**
     * Set by loadFacebookNativeAd, cleared by its error callback and destroyed in onDestroy; only
     * one native ad is held at a time.
     */
    private NativeAd nativeAd;
    /**
     * Resolved from R.id.adContainer on the first banner or native load and then shared by all of
     * them; every load clears its children before adding its own view. Its tag names the network
     * whose banner is showing ("Facebook", "Admob" or "Start App") and is null while a load is
     * pending or after a failure.
     */
    private LinearLayout adContainer;

    /**
     * Returns the activity itself; every settings, analytics, policy and ad-SDK call in this class
     * uses it as its Context.
     */
    public FragmentActivity getActivity() {
        return this;
    }

    /**
     * Builds the helpers at construction, before onCreate, so the lifecycle overrides and
     * blinkRunnable find handler and startAppAd already set.
     */
    public AdActivity() {
        permissionHelper = new AlertHelper();
        handler = new Handler();
        startAppAd = new StartAppAd(AdActivity.this);
    }

    /* ================  BANNER ADD ================================================== */

    public void loadBanner() {
        // Picks the banner network from "add_data": 1 prefers Google, 2 prefers Facebook, 3 uses
        // Facebook only, 4 uses Google only, and any other value goes straight to StartApp. Each
        // branch falls back to StartApp when its IDs are empty. Example: with "add_data" 1, both
        // IDs set, "check_previous_load_add_data" on and the last banner load a Google one (flag
        // true), Facebook is loaded. If it loads, its listener stores false, so the next call
        // loads Google. Every exception is logged and swallowed, so a failure leaves no banner.
        try {
            if (AdPolicy.isAdEnabled(getActivity(), logTag)) {
                // The rotation flag is read again on every call and the blink step is posted
                // before any network request starts, so the hide or show it performs acts on
                // whatever the container held from the previous load.
                setBlinkEnabled(AppUtils.getBoolean(getActivity(), "rotate_data", false));
                handler.post(blinkRunnable);
                Logger.log(logTag, "isRotateDataStop:" + AppUtils.getBoolean(getActivity(), "rotate_data", false));
                Logger.log(logTag, "ADD_DATA:" + AppUtils.getInt(getActivity(), "add_data", 4));
                // Mode 1: with both IDs present, the alternation flag decides only while
                // "check_previous_load_add_data" is on; with that switch off, Google is always
                // chosen. The checks use length() != 0, so an ID left at its non-empty default
                // string still counts as present, and only an explicitly stored empty string
                // disables a network.
                if (AppUtils.getInt(getActivity(), "add_data", 4) == 1) {
                    if (AppUtils.getString(getActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0 &&
                            AppUtils.getString(getActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                        // Both flags default to true, so on a fresh install, with nothing stored
                        // yet, Facebook is chosen first.
                        if (AppUtils.getBoolean(getActivity(), "check_previous_load_add_data", true)) {
                            if (AppUtils.getBoolean(getActivity(), "previous_load_banner_add_data", true)) {
                                loadFacebookBanner(false);
                            } else {
                                loadGoogleBanner(false);
                            }
                        } else {
                            loadGoogleBanner(false);
                        }
                    } else if (AppUtils.getString(getActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0) {
                        loadGoogleBanner(false);
                    } else if (AppUtils.getString(getActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                        loadFacebookBanner(false);
                    } else {
                        loadStartAppBanner();
                    }
                } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 2) {
                    if (AppUtils.getString(getActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0 &&
                            AppUtils.getString(getActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                        if (AppUtils.getBoolean(getActivity(), "check_previous_load_add_data", true)) {
                            if (AppUtils.getBoolean(getActivity(), "previous_load_banner_add_data", true)) {
                                loadFacebookBanner(false);
                            } else {
                                loadGoogleBanner(false);
                            }
                        } else {
                            loadFacebookBanner(false);
                        }
                    } else if (AppUtils.getString(getActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                        loadFacebookBanner(false);
                    } else if (AppUtils.getString(getActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0) {
                        loadGoogleBanner(false);
                    } else {
                        loadStartAppBanner();
                    }
                } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 3) {
                    if (AppUtils.getString(getActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                        loadFacebookBanner(false);
                    } else {
                        loadStartAppBanner();
                    }
                } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 4) {
                    if (AppUtils.getString(getActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0) {
                        loadGoogleBanner(false);
                    } else {
                        loadStartAppBanner();
                    }
                } else {
                    loadStartAppBanner();
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Listener shared by every Facebook banner this activity creates, including retries, so all of
     * them report into the same bannerLoaded and bannerRetried fields.
     */
    private AdListener facebookBannerListener = new AdListener() {
        @Override
        public void onLoggingImpression(Ad ad) {
            Logger.log(logTag, "adFacebookListener:onLoggingImpression");
        }

        @Override
        public void onError(Ad ad, com.facebook.ads.AdError adError) {
            try {
                Logger.log(logTag, "adFacebookListener:onError" + adError.getErrorMessage());
                // Clears the loaded state first so that other code reading bannerLoaded during the
                // fallback sees no banner.
                bannerLoaded = false;
                // Track Facebook Banner Failed Event
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                        , "Banner Failed To ReceiveAd");
                // Remove FacebookBanner View if not null
                if (facebookBannerView != null) {
                    // The failed view is destroyed and dropped before any replacement is built, so
                    // at most one Facebook banner view is alive at a time.
                    facebookBannerView.destroy();
                    facebookBannerView = null;
                }
                if (adContainer != null) {
                    // Clearing children, tag and visibility together keeps the container empty and
                    // hidden until the next load adds a view and makes it visible again.
                    adContainer.removeAllViews();
                    adContainer.setTag(null);
                    if (adContainer.getVisibility() == View.VISIBLE) {
                        adContainer.setVisibility(View.GONE);
                    }
                }
                // bannerRetried is shared with the Google listener and never reset in this class,
                // so only the first banner failure in this activity, on either network, gets a
                // same-network retry. Every later failure goes straight to the cross-network or
                // StartApp step.
                if (!bannerRetried) {
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                            , "Banner Add Retry");
                    bannerRetried = true;
                    loadFacebookBanner(true);
                } else {
                    // After the retry is spent, only modes 2 and 3 switch to Google, and they do
                    // so with the fixed BANNER size. Modes 1 and 4 end on StartApp here, because
                    // in those modes the chain reaches a Facebook banner only after a Google
                    // failure.
                    if (AppUtils.getInt(getActivity(), "add_data", 4) == 2 || AppUtils.getInt(getActivity(), "add_data", 4) == 3) {
                        if (AppUtils.getString(getActivity(), "google_banner_id", "YOUR_GOOGLE_BANNER_ID").length() != 0) {
                            bannerRetried = true;
                            loadGoogleBanner(true);
                        } else {
                            loadStartAppBanner();
                        }
                    } else {
                        loadStartAppBanner();
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Storing false records that Facebook served last, so in modes 1 and 2 with the
            // alternation switch on, the next loadBanner picks Google.
            try {
                Logger.log(logTag, "adFacebookListener:onAdLoaded");
                AppUtils.put(getActivity(), "previous_load_banner_add_data", false);
                bannerLoaded = true;
                if (adContainer != null) {
                    adContainer.setTag("Facebook");
                }
                // Track Banner Displayed Event
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                        , "Banner Add Displayed");
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            try {
                Logger.log(logTag, "adFacebookListener:onAdClicked");
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                        , "Banner Add Clicked");
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    };

    /**
     * Builds a Facebook banner, starts its load, and inserts it into the container right away,
     * before the result is known; the listener later tags the container, or clears and hides it on
     * error. Example trace in mode 1: a Google failure consumes the retry, the Google retry fails
     * again, and this method is called with retry true; if that load also fails, the shared
     * listener sends mode 1 to StartApp.
     */
    private void loadFacebookBanner(boolean retry) {
        bannerLoaded = false;
        // The container is looked up only once per activity; afterwards the cached reference is
        // reused, so the layout must keep the same R.id.adContainer view.
        if (adContainer == null) {
            adContainer = (LinearLayout) findViewById(R.id.adContainer);
            try {
                // Software layer rendering is applied only on API level 21 exactly or on devices
                // whose model name contains "nexus"; the StartApp path applies it from API 21
                // upward instead.
                boolean isLollipop = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if (isLollipop || isNexus) {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
        // The tag is cleared at the start of a load so that it is null while the request is
        // pending and is set only by onAdLoaded.
        if (adContainer != null) {
            adContainer.setTag(null);
        }

        // Finding Out Is it Tablet or not?
        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);
        if (retry) {
            facebookBannerView = new AdView(getActivity(),
                    AppUtils.getString(getActivity(),
                            "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID"),
                    tabletSize ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        } else {
            facebookBannerView = new AdView(getActivity(),
                    AppUtils.getString(getActivity(),
                            "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID"),
                    tabletSize ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
        }
        // The listener is attached before loadAd so that no load callback is missed.
        facebookBannerView.setAdListener(facebookBannerListener);
        facebookBannerView.loadAd();

        // removeAllViews drops whatever banner or native view was there, so starting a load here
        // replaces the visible ad immediately, not once the new one has arrived.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(facebookBannerView);
            if (adContainer.getVisibility() == View.GONE) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One retry budget for the whole activity, shared by both banner listeners; once it is true,
     * no listener sets it back to false.
     */
    private boolean bannerRetried = false;
    /**
     * Listener for every Google banner this activity creates; its failure path mirrors the
     * Facebook one with the networks swapped.
     */
    private com.google.android.gms.ads.AdListener googleBannerListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            try {
                Logger.log(logTag, "adGoogleListener:onAdFailedToLoad" + errorCode);
                // Track Google Banner Failed Event
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob"
                        , "Banner Failed To ReceiveAd");
                // Like the Facebook handler, it marks the banner as not loaded and destroys the
                // view before deciding whether to retry or fall back.
                bannerLoaded = false;
                // Remove GoogleBanner View if not null
                if (googleBannerView != null) {
                    googleBannerView.destroy();
                    googleBannerView = null;
                }
                if (adContainer != null) {
                    adContainer.removeAllViews();
                    adContainer.setTag(null);
                    if (adContainer.getVisibility() == View.VISIBLE) {
                        adContainer.setVisibility(View.GONE);
                    }
                }
                // The first banner failure in this activity retries Google with useSmallBanner
                // true, so the retry asks for the fixed BANNER size rather than SMART_BANNER.
                if (!bannerRetried) {
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob"
                            , "Banner Add Retry");
                    bannerRetried = true;
                    loadGoogleBanner(true);
                } else {
                    // After the retry is spent, modes 1 and 4 try a Facebook banner when its ID is
                    // present, and all other modes end on StartApp. Example: in mode 4 the first
                    // Google failure retries Google, the second loads Facebook, and a Facebook
                    // failure then falls to StartApp, because mode 4 is not one of the Facebook
                    // listener's Google modes.
                    if (AppUtils.getInt(getActivity(), "add_data", 4) == 1 || AppUtils.getInt(getActivity(), "add_data", 4) == 4) {
                        if (AppUtils.getString(getActivity(), "facebook_banner_id", "YOUR_FACEBOOK_BANNER_ID").length() != 0) {
                            bannerRetried = true;
                            loadFacebookBanner(true);
                        } else {
                            loadStartAppBanner();
                        }
                    } else {
                        loadStartAppBanner();
                    }
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                Logger.log(logTag, "adGoogleListener:onAdLoaded");
                // Storing true records that Google served last, so the next alternating choice in
                // loadBanner is Facebook.
                AppUtils.put(getActivity(), "previous_load_banner_add_data", true);
                bannerLoaded = true;
                if (adContainer != null) {
                    adContainer.setTag("Admob");
                }
                // Track Banner Displayed Event
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob"
                        , "Banner Add Displayed");
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            try {
                Logger.log(logTag, "adGoogleListener:onAdOpened");
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob"
                        , "Banner Add Clicked");
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            Logger.log(logTag, "adGoogleListener:onAdLeftApplication");
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            Logger.log(logTag, "adGoogleListener:onAdImpression");
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            Logger.log(logTag, "adGoogleListener:onAdClosed");
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            Logger.log(logTag, "adGoogleListener:onAdClicked");
        }
    };

    /**
     * Set by loadGoogleBanner; paused and resumed by the lifecycle overrides and destroyed on
     * failure or in onDestroy.
     */
    private com.google.android.gms.ads.AdView googleBannerView;
    /**
     * True only between a listener's load callback and the next load start or failure; every
     * loader resets it to false first.
     */
    private boolean bannerLoaded = false;
    /**
     * useSmallBanner is true only on retries and cross-network fallbacks, which request the fixed
     * BANNER size; first attempts request SMART_BANNER.
     */
    private void loadGoogleBanner(boolean useSmallBanner) {
        bannerLoaded = false;
        if (adContainer == null) {
            adContainer = (LinearLayout) findViewById(R.id.adContainer);
            try {
                boolean isLollipop = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if (isLollipop || isNexus) {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
        if (adContainer != null) {
            adContainer.setTag(null);
        }

        // Create Google Banner
        googleBannerView = new com.google.android.gms.ads.AdView(getActivity());
        googleBannerView.setAdUnitId(AppUtils.getString(getActivity(),
                "google_banner_id", "YOUR_GOOGLE_BANNER_ID"));
        if (useSmallBanner) {
            googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        } else {
            googleBannerView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
        }
        // The listener is attached before the request starts so that the load result cannot be
        // missed.
        googleBannerView.setAdListener(googleBannerListener);

        // The AppConfig test-device IDs are added to every request, so ads sent to those devices
        // are served as test ads.
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice(AppConfig.TEST_DEVICE_1)
                .addTestDevice(AppConfig.TEST_DEVICE_2)
                .addTestDevice(AppConfig.TEST_DEVICE_3)
                .addTestDevice(AppConfig.TEST_DEVICE_4);
        googleBannerView.loadAd(builder.build());

        // As with Facebook, the view is added and the container made visible before the load
        // result arrives.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(googleBannerView);
            if (adContainer.getVisibility() == View.GONE) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The last step of the banner cascade: a StartApp banner whose failure only clears and hides
     * the container, with no further retry.
     */
    private void loadStartAppBanner() {
        bannerLoaded = false;
        // Unlike the other loaders, this looks the container up again on every call, replacing the
        // cached reference.
        adContainer = (LinearLayout) findViewById(R.id.adContainer);
        try {
            // The software layer condition here is API 21 or later, or a Nexus model, which is
            // wider than the API 21-only test in the Facebook and Google loaders.
            boolean isLollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
            if (isLollipopOrLater || isNexus) {
                adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        if (adContainer != null) {
            adContainer.setTag(null);
        }

        // Create StartApp Banner
        Banner startAppBannerView = new Banner(getActivity());
        startAppBannerView.setBannerListener(new BannerListener() {
            @Override
            public void onReceiveAd(View view) {
                try {
                    Logger.log(logTag, "loadStartAppBanner:onReceiveAd");
                    // Only bannerLoaded is updated on success; the container tag was already set
                    // to "Start App" when the view was added.
                    bannerLoaded = true;
                    // Track Banner Displayed Event
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Start App"
                            , "Banner Add Displayed");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onFailedToReceiveAd(View view) {
                try {
                    // A failed StartApp banner leaves the container empty and hidden until the
                    // next loadBanner or loadNativeAd call.
                    Logger.log(logTag, "loadStartAppBanner:onFailedToReceiveAd");
                    // Track StartApp Failed Event
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Start App"
                            , "Banner Failed To ReceiveAd");
                    bannerLoaded = false;
                    // Remove StartApp BannerView if not null
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setTag(null);
                        if (adContainer.getVisibility() == View.VISIBLE) {
                            adContainer.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onClick(View view) {
                try {
                    Logger.log(logTag, "loadStartAppBanner:onClick");
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Start App"
                            , "Banner Add Clicked");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
        // The tag is set to "Start App" here, before any ad is received, unlike the Facebook and
        // Google paths, which tag only in onAdLoaded.
        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.addView(startAppBannerView);
            adContainer.setTag("Start App");
            if (adContainer.getVisibility() == View.GONE) {
                adContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /* =======================================================================================  */

    /* ================ NATIVE ADD ================================================== */
    public void loadNativeAd() {
        // Tries a Facebook native ad for each "add_data" value from 1 to 4 whenever
        // "facebook_native_id" is non-empty, and uses loadBanner otherwise. A native failure also
        // falls back to loadBanner, so the container still ends up with some ad, subject to the
        // same AdPolicy check that loadBanner repeats.
        if (AdPolicy.isAdEnabled(getActivity(), logTag)) {
            Logger.log(logTag, "ADD_DATA:" + AppUtils.getInt(getActivity(), "add_data", 4));
            if (AppUtils.getInt(getActivity(), "add_data", 4) == 2 ||
                    AppUtils.getInt(getActivity(), "add_data", 4) == 3) {
                if (AppUtils.getString(getActivity(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID").length() != 0) {
                    loadFacebookNativeAd();
                } else {
                    loadBanner();
                }
            } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 1 ||
                    AppUtils.getInt(getActivity(), "add_data", 4) == 4) {
                if (AppUtils.getString(getActivity(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID").length() != 0) {
                    loadFacebookNativeAd();
                } else {
                    loadBanner();
                }
            } else {
                loadBanner();
            }
        }
    }

    /**
     * Unlike the banner loaders, this neither clears the container nor changes its visibility
     * before loading; the rendered view is added only when the ad arrives.
     */
    private void loadFacebookNativeAd() {
        Logger.log(logTag, "LoadFacebookNativeAd : ");
        if (adContainer == null) {
            adContainer = (LinearLayout) findViewById(R.id.adContainer);
            try {
                // Uses the same API 21-or-Nexus software layer rule as the Facebook and Google
                // banner loaders.
                boolean isLollipop = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
                boolean isNexus = Build.MODEL.toLowerCase().contains("nexus");
                if (isLollipop || isNexus) {
                    adContainer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        // Instantiate a NativeAd object.
        nativeAd = new NativeAd(this, AppUtils.getString(getActivity(), "facebook_native_id", "YOUR_FACEBOOK_NATIVE_ID"));
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, com.facebook.ads.AdError adError) {
                try {
                    Logger.log(logTag, "LoadFacebookNativeAd : onAdError" + adError.getErrorMessage());
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                            , "Native Failed To ReceiveAd");
                    // The failed ad is unregistered, destroyed and dropped before loadBanner runs,
                    // so onDestroy does not destroy it a second time.
                    if (nativeAd != null) {
                        nativeAd.unregisterView();
                        nativeAd.destroy();
                        nativeAd = null;
                    }
                    if (adContainer != null) {
                        adContainer.removeAllViews();
                        adContainer.setVisibility(View.GONE);
                    }
                    // Falling back to loadBanner re-runs the whole banner selection, including its
                    // AdPolicy check and the blink step.
                    loadBanner();
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Logger.log(logTag, "LoadFacebookNativeAd : onAdsLoaded");
                try {
                    // Track Native Banner Load Event
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                            , "Native Install Add Displayed");
                    if (nativeAd != null) {
                        // Unregistering before rendering detaches the ad from any view it was
                        // previously bound to, so that NativeAdView.render can bind it to the new
                        // one.
                        nativeAd.unregisterView();
                    }
                    // The ad is rendered in the 100-pixel-high template and appended to the
                    // container without removeAllViews, so anything already in the container stays
                    // next to it.
                    View adView = NativeAdView.render(getActivity(), nativeAd, NativeAdView.Type.HEIGHT_100);
                    adContainer.addView(adView);
                    adContainer.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                try {
                    Logger.log(logTag, "LoadFacebookNativeAd:onAdClicked");
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                            , "Native Add Clicked");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });

        // Issue a request for the native ads specified by the Placement ID
        nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
    }

    /* =======================================================================================  */

    @Override
    protected void onResume() {
        // Forwards resume to the Google banner and the shared StartApp object; each is in its own
        // try so that a failure in one does not skip the other.
        super.onResume();
        try {
            if (googleBannerView != null) {
                googleBannerView.resume();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        try {
            if (startAppAd != null) {
                startAppAd.onResume();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    protected void onPause() {
        // The Google banner is paused before super.onPause and the StartApp object after it; each
        // call is guarded separately and any exception is only logged.
        try {
            if (googleBannerView != null) {
                googleBannerView.pause();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        super.onPause();

        try {
            if (startAppAd != null) {
                startAppAd.onPause();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * On save instance state
     *
     * @param state state
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Lets the StartApp object add its own entries to the same Bundle after the framework has
        // saved the activity's view state.
        super.onSaveInstanceState(state);
        try {
            if (startAppAd != null) {
                startAppAd.onSaveInstanceState(state);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * On restore instance sate
     *
     * @param state state
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // The StartApp object reads its state before super.onRestoreInstanceState, the reverse of
        // the order used when saving.
        try {
            if (startAppAd != null) {
                startAppAd.onRestoreInstanceState(state);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onDestroy() {
        // Stops the blink loop first, so that a pending delayed step cannot touch the container
        // after it has been detached and set to null.
        try {
            handler.removeCallbacks(blinkRunnable);
            // Removing the container's children detaches every ad view before those views are
            // destroyed below.
            if (adContainer != null) {
                adContainer.removeAllViews();
                adContainer = null;
            }
            if (facebookBannerView != null) {
                facebookBannerView.destroy();
                facebookBannerView = null;
            }
            if (googleBannerView != null) {
                googleBannerView.destroy();
                googleBannerView = null;
            }

            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }

            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }
            // The Google interstitial is only dereferenced here; no destroy call is made on it.
            if (googleInterstitialAd != null) {
                googleInterstitialAd = null;
            }
            // Dismisses a progress dialog that is still showing so that it is not left attached to
            // the finishing activity.
            showProgress(false, false);
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        super.onDestroy();

        try {
            // Requests a garbage collection after super.onDestroy, in its own try block so that a
            // failure cannot affect teardown.
            Runtime.getRuntime().gc();
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /* ==================== AD ROTATE ANIMATION===================================================*/

    protected Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run performs one step of a hide-then-show cycle. blinkHidden starts true, so
            // with rotation on, the first run only shows the container and sets the flag false.
            // The next run, from the following loadBanner, hides the container and schedules
            // itself 3000 ms later; that delayed run shows it again and stops. With rotation off,
            // the container is forced visible and the flag is reset, so the next enabled run
            // starts by hiding.
            if (!blinkEnabled) {
                blinkHidden = false;
                if (adContainer != null && adContainer.getVisibility() == View.GONE) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            } else {
                if (!blinkHidden) {
                    blinkHidden = true;
                    if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
                        adContainer.setVisibility(View.GONE);
                    }
                    // This is the only self-reschedule, so a cycle never runs past the single
                    // delayed show; a new cycle starts only when loadBanner posts the runnable
                    // again.
                    handler.postDelayed(blinkRunnable, 3000L);
                } else {
                    blinkHidden = false;
                    if (adContainer != null && adContainer.getVisibility() == View.GONE) {
                        adContainer.setVisibility(View.VISIBLE);
                    }

                }

            }
        }
    };
    /**
     * Starts true, so the first enabled run shows the container instead of hiding it.
     */
    private boolean blinkHidden = true;
    /**
     * Written only by setBlinkEnabled, from the "rotate_data" setting, each time loadBanner runs.
     */
    private boolean blinkEnabled = false;

    private void setBlinkEnabled(boolean enable) {
        blinkEnabled = enable;
    }

    /* ========================================================================================*/

    /* ===================== Ad Policy =========================================================*/
    public void showInterstitialAd() {
        // Order of checks: ads enabled, network present, request recorded with AdPolicy, ad window
        // open, then AdPolicy.canShowAd. Only when all of them pass is a non-direct interstitial
        // loaded, using the "show_progress" setting for the loading dialog.
        if (AdPolicy.isAdEnabled(getActivity(), logTag)) {
            Logger.log(logTag, "processAd");
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                return;
            }

            // The request is recorded before the window check, so it counts even when the window
            // is closed and no ad is shown; it is not recorded when offline or when ads are
            // disabled.
            AdPolicy.recordAdLoaded(getActivity());

            // Both AdPolicy checks must pass; canShowAd is reached only while the window is open.
            if (AdPolicy.isAdWindowOpen(getActivity())) {
                Logger.log(logTag, "canShowAd");
                if (AdPolicy.canShowAd(getActivity(), logTag)) {
                    loadInterstitialAd(false);
                }
            }
        }
    }

    /**
     * Counterpart of showInterstitialAd for direct ads: it passes isDirectAd true, so a successful
     * show is recorded with AdPolicy.recordDirectAdShown and the progress dialog follows
     * "direct_add_progress".
     */
    private void showDirectInterstitialAd() {
        if (AdPolicy.isAdEnabled(getActivity(), logTag)) {
            Logger.log(logTag, "processDirectAd");
            // The counter is incremented before the network check, so offline calls still advance
            // it.
            AdPolicy.incrementAdCounter(getActivity());
            if (AppUtils.isNetworkAvailable(getActivity())) {
                if (AdPolicy.canShowDirectAd(getActivity())) {
                    Logger.log(logTag, "canShowDirectAd");
                    if (AdPolicy.canShowAd(getActivity(), logTag)) {
                        loadInterstitialAd(true);
                    }
                }
            }
        }
    }

    /**
     * With "direct_add" off, a "direct_position" of 0 takes the regular interstitial path and any
     * other value takes the direct one. With "direct_add" on, only position 0 shows an ad here;
     * every other position does nothing, leaving the ad to the MyApplication-based paths in
     * showAdWithCallback and startActivityWithAd.
     */
    public void showDirectAd() {
        if (AdPolicy.isAdEnabled(getActivity(), AdPolicy.DIRECT_TAG)) {
            if (!AppUtils.isNetworkAvailable(getActivity())) {
                return;
            }
            if (!AppUtils.getBoolean(getActivity(), "direct_add", false)) {
                if (AppUtils.getInt(getActivity(), "direct_position", 2) == 0) {
                    showInterstitialAd();
                } else {
                    showDirectInterstitialAd();
                }
            } else {
                if (AppUtils.getInt(getActivity(), "direct_position", 2) == 0) {
                    showInterstitialAd();
                }
            }
        }
    }

    /**
     * Reports through callback.onResult: true when ads are disabled, when AdPolicy.canShowAd
     * refuses, or after asking MyApplication to load an ad without showing it; false when offline,
     * when "direct_add" is off, or when "direct_position" is 0. Otherwise
     * MyApplication.showDirectAdWithCallback receives the callback. If an exception is thrown, it
     * is logged and the callback may never be called.
     */
    public void showAdWithCallback(AdCallback callback) {
        try {
            // The disabled-ads case reports true, unlike the offline and configuration cases
            // below, which report false.
            if (!AdPolicy.isAdEnabled(getActivity(), AdPolicy.DIRECT_TAG)) {
                if (callback != null) {
                    callback.onResult(true);
                }
                return;
            }

            if (!AppUtils.isNetworkAvailable(getActivity())) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }

            // Callers thus get false whenever this method is not the configured route for direct
            // ads, which lets them fall back to their own handling.
            if (!AppUtils.getBoolean(getActivity(), "direct_add", false)) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }

            if (AppUtils.getInt(getActivity(), "direct_position", 2) == 0) {
                if (callback != null) {
                    callback.onResult(false);
                }
                return;
            }

            // The counter is incremented only after all the early returns above, so a call that
            // reports false never advances it.
            Logger.log(AdPolicy.DIRECT_TAG, "processDirectAd: increment counter");
            AdPolicy.incrementAdCounter(getActivity());
            // When canShowDirectAd says the counter has not reached the point for an ad, the ad is
            // preloaded through MyApplication.loadDirectAdNow instead and the caller gets true at
            // once.
            if (AdPolicy.canShowDirectAd(getActivity())) {
                if (!AdPolicy.canShowAd(getActivity(), AdPolicy.DIRECT_TAG)) {
                    if (callback != null) {
                        callback.onResult(true);
                    }
                    return;
                }

                ((MyApplication) getActivity().getApplicationContext()).showDirectAdWithCallback(callback);
            } else {
                ((MyApplication) getActivity().getApplicationContext()).loadDirectAdNow();
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }
    /* =======================================================================================  */

    /* ========================================================================================== */
    public void startActivityWithAd(final Activity activity, final Intent intent, final int requestCode) {
        // Launches intent from activity with startActivityForResult on every path, except when an
        // exception is thrown or the target is null, possibly after a full-screen ad. The launch
        // waits for an ad only on the MyApplication path, where it runs inside the ad callback.
        // With null intent or activity, the two configuration branches below show an ad through
        // showDirectAd or showInterstitialAd instead of launching.
        try {
            if (!AdPolicy.isAdEnabled(getActivity(), logTag)) {
                if (intent != null &&
                        activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                }
                return;
            }

            if (!AppUtils.isNetworkAvailable(getActivity())) {
                if (intent != null &&
                        activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                }
                return;
            }

            // With "direct_add" off, the activity is started with no ad; only a null target leads
            // to showDirectAd, which in this configuration may show an interstitial.
            if (!AppUtils.getBoolean(getActivity(), "direct_add", false)) {
                if (intent != null &&
                        activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    showDirectAd();
                }
                return;
            }

            // With "direct_position" 0 the launch also happens with no ad, and a null target falls
            // back to showInterstitialAd.
            if (AppUtils.getInt(getActivity(), "direct_position", 2) == 0) {
                if (intent != null &&
                        activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    showInterstitialAd();
                }
                return;
            }

            // As in showAdWithCallback, the counter moves only once the direct-ad route has been
            // confirmed.
            Logger.log(logTag, "processDirectAd: increment counter");
            AdPolicy.incrementAdCounter(getActivity());
            // If canShowAd refuses, the activity starts at once; otherwise the start waits for
            // MyApplication's callback, and when the counter has not reached its point, the ad is
            // only preloaded and the activity starts immediately.
            if (AdPolicy.canShowDirectAd(getActivity())) {
                if (!AdPolicy.canShowAd(getActivity(), logTag)) {
                    if (intent != null &&
                            activity != null) {
                        activity.startActivityForResult(intent, requestCode);
                    }
                    return;
                }

                ((MyApplication) getActivity().getApplicationContext()).showDirectAdWithCallback(new AdCallback() {
                    // The activity is started whatever isAdClosed reports, so navigation depends
                    // only on the callback being called at all.
                    @Override
                    public void onResult(boolean isAdClosed) {
                        if (intent != null &&
                                activity != null) {
                            activity.startActivityForResult(intent, requestCode);
                        }
                    }
                });
            } else {
                ((MyApplication) getActivity().getApplicationContext()).loadDirectAdNow();
                if (intent != null &&
                        activity != null) {
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Asks MyApplication to refresh its direct ad only when "direct_add" is on, "direct_position"
     * is non-zero and the network is up, the same conditions under which the MyApplication paths
     * above can show one.
     */
    public void preloadDirectAd() {
        try {
            if (!AppUtils.getBoolean(getActivity(), "direct_add", false) ||
                    AppUtils.getInt(getActivity(), "direct_position", 2) == 0) {
                return;
            }

            if (AppUtils.isNetworkAvailable(getActivity())) {
                ((MyApplication) getActivity().getApplicationContext()).refreshDirectAd();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /* -----------------------------------------------------------------------------------*/
    private void loadInterstitialAd(boolean isDirectAd) {
        // Selects the interstitial network with the same "add_data" table as loadBanner, but with
        // the separate flag "previous_load_add_data" and the interstitial IDs. When the mode's
        // required IDs are empty, an AdPolicy error counter is incremented and showFallbackAd runs
        // in place of a network request. isDirectAd is passed through unchanged, so the eventual
        // show is recorded as direct or not.
        try {
            Logger.log(logTag, "loadInterstitialAd");
            // Example for mode 1 with both IDs, the alternation switch on and the flag at its
            // default true: Facebook is loaded first. Facebook writes false on a show or on an
            // error, and Google writes true on a show or on a failure, so the next call alternates
            // in both cases.
            if (AppUtils.getInt(getActivity(), "add_data", 4) == 1) {
                if (AppUtils.getString(getActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0 &&
                        AppUtils.getString(getActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    if (AppUtils.getBoolean(getActivity(), "check_previous_load_add_data", true)) {
                        if (AppUtils.getBoolean(getActivity(), "previous_load_add_data", true)) {
                            loadFacebookInterstitial(isDirectAd, false);
                        } else {
                            loadGoogleInterstitial(isDirectAd, false);
                        }
                    } else {
                        loadGoogleInterstitial(isDirectAd, false);
                    }
                } else if (AppUtils.getString(getActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    loadGoogleInterstitial(isDirectAd, false);
                } else if (AppUtils.getString(getActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    loadFacebookInterstitial(isDirectAd, false);
                } else {
                    // Modes 1 and 2 with neither ID present increment the generic direct-ad error
                    // counter.
                    AdPolicy.incrementDirectAdError(getActivity());
                    showFallbackAd();
                }
            } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 2) {
                if (AppUtils.getString(getActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0 &&
                        AppUtils.getString(getActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    if (AppUtils.getBoolean(getActivity(), "check_previous_load_add_data", true)) {
                        if (AppUtils.getBoolean(getActivity(), "previous_load_add_data", true)) {
                            loadFacebookInterstitial(isDirectAd, false);
                        } else {
                            loadGoogleInterstitial(isDirectAd, false);
                        }
                    } else {
                        loadFacebookInterstitial(isDirectAd, false);
                    }
                } else if (AppUtils.getString(getActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    loadFacebookInterstitial(isDirectAd, false);
                } else if (AppUtils.getString(getActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    loadGoogleInterstitial(isDirectAd, false);
                } else {
                    AdPolicy.incrementDirectAdError(getActivity());
                    showFallbackAd();
                }
            } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 3) {
                if (AppUtils.getString(getActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                    loadFacebookInterstitial(isDirectAd, false);
                } else {
                    AdPolicy.incrementFacebookDirectAdError(getActivity());
                    showFallbackAd();
                }
            } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 4) {
                if (AppUtils.getString(getActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                    loadGoogleInterstitial(isDirectAd, false);
                } else {
                    AdPolicy.incrementGoogleDirectAdError(getActivity());
                    showFallbackAd();
                }
            } else {
                showFallbackAd();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Show and hide are independent: a show builds the dialog once, then decides whether to
     * display it from "direct_add_progress" for direct ads or "show_progress" otherwise. A hide
     * acts only on a dialog that is actually showing. Exceptions, for example from a show after
     * the window has gone, are logged and ignored.
     */
    private void showProgress(boolean show, boolean isDirectAd) {
        try {
            if (show) {
                if (progressDialog == null) {
                    // Built from AppUtils.getDialogContext and configured only at creation, so
                    // later changes to "set_cancelable" apply only after the dialog has been
                    // dismissed and recreated.
                    progressDialog = new ProgressDialog(AppUtils.getDialogContext(getActivity()));
                    progressDialog.setMessage(getString(R.string.prognostic_loading_alert));
                    progressDialog.setTitle("");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(AppUtils.getBoolean(getActivity(), "set_cancelable", true));
                }
                if (isDirectAd) {
                    if (AppUtils.getBoolean(getActivity(), "direct_add_progress", true)) {
                        progressDialog.show();
                    }
                } else {
                    if (AppUtils.getBoolean(getActivity(), "show_progress", true)) {
                        progressDialog.show();
                    }
                }
            } else {
                // The field is nulled only after a dismiss; a dialog that was created but never
                // displayed is kept and reused by the next show.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    private InterstitialAd interstitialAd;
    /**
     * isRetry is true when this call is a cross-network fallback after a Google failure; it
     * decides which error counter is incremented and whether the chain may switch to Google again.
     * An interstitial that is already loaded is shown at once, with no progress dialog or new
     * request.
     */
    private void loadFacebookInterstitial(final boolean isDirectAd, boolean isRetry) {
        Logger.log(logTag, "loadFacebookInterstitialAd isRetry:" + isRetry);
        // The field survives between calls until a dismiss, error or click clears it, so an ad
        // that finished loading without being shown is shown by the next request.
        if(interstitialAd != null && interstitialAd.isAdLoaded()){
            try {
                Logger.log(logTag, "loadFacebookInterstitialAd:interstitialAd already loaded");
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                        , "Interstitial Add Displayed");
            } catch (Exception e) {
                Logger.logException(e);
            }
            // Before any show the same bookkeeping runs: the alternation flag is set to false, a
            // direct show is recorded, and the current time in milliseconds is stored under
            // "previous_load_add_timemills".
            AppUtils.put(getActivity(), "previous_load_add_data", false);
            if (isDirectAd) {
                AdPolicy.recordDirectAdShown(getActivity());
            }
            AppUtils.put(getActivity(), "previous_load_add_timemills", System.currentTimeMillis());
            interstitialAd.show();
        } else {
            Logger.log(logTag, "loadFacebookInterstitialAd:interstitialAd new loaded");
            // The progress dialog covers the wait for the network response; every listener
            // callback except the impression and displayed ones dismisses it.
            showProgress(true, isDirectAd);
            // A fresh InterstitialAd replaces the field; the listener callbacks below use this
            // field rather than their Ad parameter, so they act on whichever interstitial the
            // field holds when they run.
            interstitialAd = new InterstitialAd(this, AppUtils.getString(getActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID"));
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onLoggingImpression(Ad ad) {
                    Logger.log(logTag, "loadFacebookInterstitialAd:onLoggingImpression");
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    Logger.log(logTag, "loadFacebookInterstitialAd:onInterstitialDisplayed");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Destroying and clearing the ad after dismissal forces the next call down the
                    // new-load branch.
                    Logger.log(logTag, "loadFacebookInterstitialAd:onInterstitialDismissed");
                    showProgress(false, isDirectAd);
                    if (interstitialAd != null) {
                        interstitialAd.destroy();
                        interstitialAd = null;
                    }
                }

                @Override
                public void onError(Ad ad, com.facebook.ads.AdError adError) {
                    try {
                        Logger.log(logTag, "loadFacebookInterstitialAd:onError" + adError.getErrorMessage());
                        showProgress(false, isDirectAd);
                        if (interstitialAd != null) {
                            interstitialAd.destroy();
                            interstitialAd = null;
                        }
                        // Track Facebook Interstitial Failed Event
                        AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                                , "Interstitial Failed To ReceiveAd");
                        // A Facebook error writes false, just as a Facebook show does, so the next
                        // alternating choice moves to Google.
                        AppUtils.put(getActivity(), "previous_load_add_data", false);
                        // First attempts count the Facebook error here; retries count it in the
                        // final branch, so each failed Facebook load is counted once.
                        if (!isRetry) {
                            Logger.log(AdPolicy.DIRECT_TAG, "!!!!! incrementFacebookDirectAdError !!!!!!!!!!");
                            AdPolicy.incrementFacebookDirectAdError(getActivity());
                        }
                        // Mode 1 always tries Google next, while modes 4 and 2 do so only on a
                        // first attempt. Example: in mode 1, a Google first attempt fails, then
                        // this Facebook retry fails, and Google is tried once more with isRetry
                        // true; if that fails too, the Google listener ends the chain in
                        // showFallbackAd.
                        if (AppUtils.getInt(getActivity(), "add_data", 4) == 1 ||
                                (AppUtils.getInt(getActivity(), "add_data", 4) == 4 && !isRetry)) {
                            if (AppUtils.getString(getActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                                loadGoogleInterstitial(isDirectAd, true);
                            } else {
                                // A missing Google ID counts as a Google error before the fallback
                                // runs.
                                AdPolicy.incrementGoogleDirectAdError(getActivity());
                                showFallbackAd();
                            }
                        } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 2 && !isRetry) {
                            if (AppUtils.getString(getActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID").length() != 0) {
                                loadGoogleInterstitial(isDirectAd, true);
                            } else {
                                AdPolicy.incrementGoogleDirectAdError(getActivity());
                                showFallbackAd();
                            }
                        } else {
                            // Reached for mode 3, or for any retry in modes 2 and 4: the chain
                            // ends with the fallback ad.
                            if (isRetry) {
                                Logger.log(AdPolicy.DIRECT_TAG, "!!!!! incrementFacebookDirectAdError !!!!!!!!!!");
                                AdPolicy.incrementFacebookDirectAdError(getActivity());
                            }
                            showFallbackAd();
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        Logger.log(logTag, "loadFacebookInterstitialAd:onAdLoaded");
                        // The dialog is dismissed before the show so that it does not stay on
                        // screen behind the interstitial.
                        showProgress(false, isDirectAd);
                        if(interstitialAd != null){
                            // The ad is shown directly from the load callback, so a successful
                            // load always means a show attempt with the same bookkeeping as the
                            // already-loaded branch.
                            if (interstitialAd.isAdLoaded()) {
                                try {
                                    // Track Facebook Interstitial Displayed Event
                                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                                            , "Interstitial Add Displayed");
                                } catch (Exception e) {
                                    Logger.logException(e);
                                }
                                Logger.log(logTag, "interstitialAd loaded");
                                AppUtils.put(getActivity(), "previous_load_add_data", false);
                                if (isDirectAd) {
                                    AdPolicy.recordDirectAdShown(getActivity());
                                }
                                AppUtils.put(getActivity(), "previous_load_add_timemills", System.currentTimeMillis());
                                interstitialAd.show();
                            }
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    try {
                        Logger.log(logTag, "loadFacebookInterstitialAd:onAdClicked");
                        // A click also dismisses the dialog and clears the field, so the next
                        // request builds a new interstitial.
                        showProgress(false, isDirectAd);
                        AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Facebook"
                                , "Interstitial Add Clicked");
                        if (interstitialAd != null) {
                            interstitialAd.destroy();
                            interstitialAd = null;
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            });
            interstitialAd.loadAd();
        }
    }

    /**
     * Kept between calls so that a loaded but unshown Google interstitial can be shown by the next
     * request; onDestroy clears it.
     */
    private com.google.android.gms.ads.InterstitialAd googleInterstitialAd;
    /**
     * Mirrors loadFacebookInterstitial with the networks swapped: it sets the alternation flag to
     * true rather than false, and isRetry marks a fallback after a Facebook failure.
     */
    private void loadGoogleInterstitial(final boolean isDirectAd, final boolean isRetry) {
        Logger.log(logTag, "loadGoogleInterstitialAd isRetry:" + isRetry);
        if (googleInterstitialAd != null && googleInterstitialAd.isLoaded()) {
            Logger.log(logTag, "loadGoogleInterstitialAd:Ad Already Loaded");
            try {
                // Track Google Interstitial Displayed Event
                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob"
                        , "Interstitial Add Displayed");
            } catch (Exception e) {
                Logger.logException(e);
            }
            // Writing true after a Google show makes the next alternating choice Facebook.
            AppUtils.put(getActivity(), "previous_load_add_data", true);
            if (isDirectAd) {
                AdPolicy.recordDirectAdShown(getActivity());
            }
            AppUtils.put(getActivity(), "previous_load_add_timemills", System.currentTimeMillis());
            googleInterstitialAd.show();
        } else {
            Logger.log(logTag, "loadGoogleInterstitialAd:Start Ad Loading");
            showProgress(true, isDirectAd);
            // Each new load creates a new Google interstitial object; the previous one is only
            // dereferenced.
            googleInterstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
            googleInterstitialAd.setAdUnitId(AppUtils.getString(getActivity(), "google_interstitial_id", "YOUR_GOOGLE_INTERSTITIAL_ID"));
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice(AppConfig.TEST_DEVICE_1)
                    .addTestDevice(AppConfig.TEST_DEVICE_2)
                    .addTestDevice(AppConfig.TEST_DEVICE_3)
                    .addTestDevice(AppConfig.TEST_DEVICE_4);
            googleInterstitialAd.loadAd(builder.build());

            // The listener is attached after loadAd has been called, in contrast with the banner
            // loaders, which attach it first.
            googleInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        Logger.log(logTag, "loadGoogleInterstitialAd:onAdLoaded");
                        showProgress(false, isDirectAd);
                        // The object is still checked with isLoaded before show, and this callback
                        // shows it immediately, so Google interstitials are never held for a later
                        // call along this path.
                        if (googleInterstitialAd.isLoaded()) {
                            try {
                                // Track Google Interstitial Displayed Event
                                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob"
                                        , "Interstitial Add Displayed");
                            } catch (Exception e) {
                                Logger.logException(e);
                            }
                            AppUtils.put(getActivity(), "previous_load_add_data", true);
                            if (isDirectAd) {
                                AdPolicy.recordDirectAdShown(getActivity());
                            }
                            Logger.log(logTag, "loadGoogleInterstitialAd:onAdLoaded show");
                            AppUtils.put(getActivity(), "previous_load_add_timemills", System.currentTimeMillis());
                            googleInterstitialAd.show();
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    try {
                        Logger.log(logTag, "loadGoogleInterstitialAd:onAdOpened");
                        // Opening the ad also dismisses the progress dialog, in case the load
                        // callback did not.
                        showProgress(false, isDirectAd);
                        AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob"
                                , "Interstitial Add Clicked");
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdClicked");
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdClosed");
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdImpression");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Logger.log(logTag, "loadGoogleInterstitialAd:onAdLeftApplication");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    try {
                        Logger.log(logTag, "loadGoogleInterstitialAd:onAdFailedToLoad >>" + errorCode);
                        showProgress(false, isDirectAd);
                        AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob"
                                , "Interstitial Failed To ReceiveAd");
                        // A Google failure writes true, as a Google show does, so the next
                        // alternating choice is Facebook.
                        AppUtils.put(getActivity(), "previous_load_add_data", true);
                        // The Google error is counted here for a first attempt, or in the final
                        // branch for a retry, so each failed Google load adds one.
                        if (!isRetry) {
                            Logger.log(AdPolicy.DIRECT_TAG, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                            AdPolicy.incrementGoogleDirectAdError(getActivity());
                        }
                        // Mode 2 always tries Facebook next, while modes 3 and 1 do so only on a
                        // first attempt. Example: in mode 4, a Google first attempt fails, no
                        // Facebook fallback is tried, and the chain goes straight to
                        // showFallbackAd after the single count above.
                        if (AppUtils.getInt(getActivity(), "add_data", 4) == 2 ||
                                (AppUtils.getInt(getActivity(), "add_data", 4) == 3 && !isRetry)) {
                            if (AppUtils.getString(getActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                                loadFacebookInterstitial(isDirectAd, true);
                            } else {
                                AdPolicy.incrementFacebookDirectAdError(getActivity());
                                showFallbackAd();
                            }
                        } else if (AppUtils.getInt(getActivity(), "add_data", 4) == 1 && !isRetry) {
                            if (AppUtils.getString(getActivity(), "facebook_interstitial_id", "YOUR_FACEBOOK_INTERSTITIAL_ID").length() != 0) {
                                loadFacebookInterstitial(isDirectAd, true);
                            } else {
                                AdPolicy.incrementFacebookDirectAdError(getActivity());
                                showFallbackAd();
                            }
                        } else {
                            // Reached for mode 4, or for any retry in modes 1 and 3; a retry
                            // counts its failure here before the fallback runs.
                            if (isRetry) {
                                Logger.log(AdPolicy.DIRECT_TAG, "!!!!! incrementGoogleDirectAdError !!!!!!!!!!");
                                AdPolicy.incrementGoogleDirectAdError(getActivity());
                            }
                            showFallbackAd();
                        }
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            });
        }
    }

    /**
     * The final step of every interstitial chain. It first computes whole days between the stored
     * "last_user_update_data" and today, converting both "dd-MM-yyyy" strings to "yyyy-MM-dd" for
     * AppUtils.daysBetween. For "add_data" 1 to 4 that number is only logged. Any other value uses
     * it to choose between the StartApp rewarded video and the StartApp interstitial.
     */
    private void showFallbackAd() {
        // Until a rewarded video has been received, the key is missing and
        // AppConfig.DEFAULT_UPDATE_DATE is used as the starting date.
        String previousUpdateDate = AppUtils.getString(getActivity(), "last_user_update_data", AppConfig.DEFAULT_UPDATE_DATE);
        String currentUpdateDate = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
        int dayDifference = AppUtils.daysBetween(AppUtils.convertDateFormat(previousUpdateDate, "dd-MM-yyyy", "yyyy-MM-dd"),
                AppUtils.convertDateFormat(currentUpdateDate, "dd-MM-yyyy", "yyyy-MM-dd"));
        Logger.log(logTag, "last_update:" + previousUpdateDate);
        Logger.log(logTag, "current_update:" + currentUpdateDate);
        Logger.log(logTag, "day_different:" + dayDifference);

        // Because "add_data" defaults to 4, the day-count branch below is reached only when an
        // explicit value outside 1 to 4 is stored.
        if (AppUtils.getInt(getActivity(), "add_data", 4) == 2 ||
                AppUtils.getInt(getActivity(), "add_data", 4) == 3 ||
                AppUtils.getInt(getActivity(), "add_data", 4) == 1 ||
                AppUtils.getInt(getActivity(), "add_data", 4) == 4) {
            // Depending on AppConfig.isStartAppEnabled, either the StartApp interstitial is loaded
            // or startAppAd.onBackPressed is called.
            if (AppConfig.isStartAppEnabled(getActivity())) {
                loadStartAppInterstitial();
            } else {
                if(startAppAd != null){
                    startAppAd.onBackPressed();
                }
            }
            return;
        }

        // At least one day since the last rewarded video: show a rewarded video
        if (dayDifference >= 1) {
            // In this branch the rewarded video is loaded only when AppConfig.isStartAppEnabled
            // returns false; when it returns true, startAppAd.onBackPressed is called instead.
            if (AppConfig.isStartAppEnabled(getActivity())) {
                if(startAppAd != null){
                    startAppAd.onBackPressed();
                }
            } else {
                loadStartAppRewardedVideo();
            }
        } else {
            // Less than a day since the stored date, including a zero or negative difference,
            // leads to the StartApp interstitial when StartApp is enabled.
            if (AppConfig.isStartAppEnabled(getActivity())) {
                loadStartAppInterstitial();
            } else {
                if(startAppAd != null){
                    startAppAd.onBackPressed();
                }
            }
        }
    }

    /**
     * Loads the shared startAppAd in AUTOMATIC mode and shows it from the receive callback; both a
     * failed load and a failed display are only logged and tracked, so nothing comes after this in
     * the chain.
     */
    private void loadStartAppInterstitial() {
        startAppAd.loadAd(StartAppAd.AdMode.AUTOMATIC, new AdEventListener() {
            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                // The ad is shown only if isReady still reports true when the receive callback
                // runs; otherwise the received ad is left unused.
                if (startAppAd.isReady()) {
                    try {
                        startAppAd.showAd(new AdDisplayListener() {
                            @Override
                            public void adHidden(com.startapp.android.publish.adsCommon.Ad ad) {
                                Logger.log(logTag, "loadStartAppFullScreenAd: adHidden");
                            }

                            @Override
                            public void adDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                                Logger.log(logTag, "loadStartAppFullScreenAd: adDisplayed");
                                // Track StartApp Full Screen Ad Displayed Event
                                AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Start App"
                                        , "Interstitial Add Displayed");
                            }

                            @Override
                            public void adClicked(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    Logger.log(logTag, "loadStartAppFullScreenAd: adClicked");
                                    // Track StartApp Full Screen Ad Clicked Event
                                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Start App"
                                            , "Interstitial Add Clicked");
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }
                            }

                            @Override
                            public void adNotDisplayed(com.startapp.android.publish.adsCommon.Ad ad) {
                                try {
                                    Logger.log(logTag, "loadStartAppFullScreenAd: adNotDisplayed");
                                    // Track StartApp Full Screen Ad Error Event
                                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Start App"
                                            , "Interstitial Failed To ReceiveAd");
                                } catch (Exception ex) {
                                    Logger.logException(ex);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        Logger.logException(ex);
                    }
                }
            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    Logger.log(logTag, "loadStartAppFullScreenAd: onFailedToReceiveAd");
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Start App"
                            , "Interstitial Failed To ReceiveAd");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
    }

    /**
     * Uses a separate StartAppAd created for this call rather than the startAppAd field, so the
     * lifecycle forwarding in this class does not apply to it. A failed load falls through to
     * loadStartAppInterstitial.
     */
    private void loadStartAppRewardedVideo() {
        // Create StartAppAd object.
        final StartAppAd rewardedVideo = new StartAppAd(this);
        rewardedVideo.setVideoListener(new VideoListener() {
            @Override
            public void onVideoCompleted() {
                try {
                    // Track StartApp Rewarded Video Ad Clicked Event
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Start App"
                            , "Rewarded Add Clicked");
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });

        // Load a rewarded video ad.
        rewardedVideo.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {

            @Override
            public void onReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    // Track StartApp Rewarded Video Ad Displayed Event
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Start App"
                            , "Rewarded Add Displayed");

                    // Storing today's date when the video is received resets the day count in
                    // showFallbackAd; the next rewarded video becomes possible only once the
                    // stored date is at least one day old.
                    String currentUpdateDate = AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy");
                    AppUtils.put(getActivity(), "last_user_update_data", "" + currentUpdateDate);
                    rewardedVideo.showAd();
                } catch (Exception ex) {
                    Logger.logException(ex);
                }

            }

            @Override
            public void onFailedToReceiveAd(com.startapp.android.publish.adsCommon.Ad ad) {
                try {
                    // Track Rewarded Video Ad Error Event
                    AnalyticsTracker.trackEvent(getActivity(), "Google Play Store", "Admob"
                            , "Rewarded Failed To ReceiveAd");
                    // A failed rewarded load falls back to the shared StartApp interstitial, so
                    // the fallback still produces an ad request.
                    loadStartAppInterstitial();
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
        });
    }
    /* ===============================================================================================*/

    /* ======================= PERMISSIONS ===========================================================*/

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void requestStoragePermission(int request_code) {
        // Requests storage permissions in one of three ways. If the system advises a rationale for
        // write access, only that permission is requested; if it advises one for read access, only
        // read is requested. Otherwise the first call requests both and clears the
        // "firstTimePermission" flag, and later calls open the settings alert. The platform
        // returns false from shouldShowRequestPermissionRationale both before the first request
        // and after "don't ask again", which is why the stored flag is needed to tell these cases
        // apart.
        boolean first = AppUtils.getBoolean(getActivity(), "firstTimePermission", true);
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request_code);
        } else {
            if (first) {
                // The flag is cleared before the request, so even if the dialog is dismissed, the
                // next call with no rationale goes to the settings alert.
                AppUtils.put(getActivity(), "firstTimePermission", false);
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, request_code);
            } else {
                permissionHelper.showPermissionSettingsAlert(getActivity());
            }
        }
    }

    /**
     * Returns true only when both write and read storage are granted at runtime on API 23 or
     * later. Below API 23 it returns true without checking, since the platform grants manifest
     * permissions at install time there.
     */
    public boolean hasStoragePermissions() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Write access is checked first, and read is checked only if write is granted.
            int writeStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writeStorage != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            } else {
                int readStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
                if (readStorage != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                } else {
                    hasPermission = true;
                }
            }

        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /* ======================================================================================================*/
}
