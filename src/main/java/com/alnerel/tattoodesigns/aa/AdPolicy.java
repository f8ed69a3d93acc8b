package com.alnerel.tattoodesigns.aa;

import android.content.Context;

/**
 * When an interstitial or a "direct" ad may show. All state lives in the default preferences:
 * <ul>
 * <li>no ads while a rewarded ad-free period runs: "rewarded_video_ad_impressions_interval_temp" ms
 * from "rewarded_video_ad_previous_load_add_timemills" (both written by SplashActivity on a reward);</li>
 * <li>no ad until "impressions_interval" ms have passed since the last show
 * ("previous_load_add_timemills", written before each show by AdActivity and MyApplication);</li>
 * <li>a regular interstitial shows on every "interstitial_position"-th request ("interstitial_counter");</li>
 * <li>a direct ad shows once "direct_ad_counter" requests since the last direct ad reach
 * "direct_position" (default 2), and not at all once "direct_ad_error_count" reaches
 * "max_ad_error_count" (default 5). SplashActivity resets the error counts at each start.</li>
 * </ul>
 */
public class AdPolicy {
    public static final String DIRECT_TAG = "DirectAd";

    /** False while a rewarded ad-free period runs. */
    public static boolean isAdEnabled(Context context, String tag) {
        // Both values default to 0, so with no reward the end is 0 and ads stay on.
        long end = AppUtils.getLong(context, "rewarded_video_ad_previous_load_add_timemills", 0L)
                + AppUtils.getLong(context, "rewarded_video_ad_impressions_interval_temp", 0L);
        boolean enabled = System.currentTimeMillis() >= end;
        if (!enabled) {
            Logger.log(tag, "ads off: rewarded period ends at " + end);
        }
        return enabled;
    }

    /** Counts one request for a regular interstitial. */
    public static void recordAdLoaded(Context context) {
        increment(context, "interstitial_counter");
    }

    /** True on every "interstitial_position"-th request (every request when the position is 0 or 1). */
    public static boolean isAdWindowOpen(Context context) {
        int position = AppUtils.getInt(context, "interstitial_position", 0);
        // Position 3 opens the window when the counter is 0, 3, 6 and so on. Positions 0 and below
        // never reach the modulo, so there is no division by zero.
        return position <= 1 || AppUtils.getInt(context, "interstitial_counter", 0) % position == 0;
    }

    /** True when "impressions_interval" ms have passed since the last ad was shown. */
    public static boolean canShowAd(Context context, String tag) {
        // With no stored time, since is the whole current time, so the first ad passes.
        long since = System.currentTimeMillis() - AppUtils.getLong(context, "previous_load_add_timemills", 0L);
        long interval = AppUtils.getLong(context, "impressions_interval", 0L);
        Logger.log(tag, "canShowAd since last:" + since + " interval:" + interval);
        return since >= interval;
    }

    /** Counts one request for a direct ad. */
    public static void incrementAdCounter(Context context) {
        increment(context, "direct_ad_counter");
    }

    /** True once enough requests passed since the last direct ad and the error limit is not reached. */
    public static boolean canShowDirectAd(Context context) {
        // The error limit is checked first; once it is reached, the counter no longer matters.
        if (AppUtils.getInt(context, "direct_ad_error_count", 0) >= AppUtils.getInt(context, "max_ad_error_count", 5)) {
            return false;
        }
        // The counter is reset only by recordDirectAdShown, so it keeps rising past the position
        // until a show.
        return AppUtils.getInt(context, "direct_ad_counter", 0) >= AppUtils.getInt(context, "direct_position", 2);
    }

    /** Counts one failed ad; the total is the one compared with "max_ad_error_count". */
    public static void incrementDirectAdError(Context context) {
        increment(context, "direct_ad_error_count");
    }

    public static void incrementFacebookDirectAdError(Context context) {
        // Each network keeps its own count and also adds to the shared total that the limit
        // checks.
        increment(context, "direct_ad_facebook_error_count");
        incrementDirectAdError(context);
    }

    public static void incrementGoogleDirectAdError(Context context) {
        increment(context, "direct_ad_google_error_count");
        incrementDirectAdError(context);
    }

    /** A direct ad is being shown: the request count starts again. */
    public static void recordDirectAdShown(Context context) {
        AppUtils.putInt(context, "direct_ad_counter", 0);
    }

    private static void increment(Context context, String key) {
        // A missing key counts as 0, so the first increment stores 1.
        AppUtils.putInt(context, key, AppUtils.getInt(context, key, 0) + 1);
    }
}
