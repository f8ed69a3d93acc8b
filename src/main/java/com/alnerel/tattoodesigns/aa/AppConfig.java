package com.alnerel.tattoodesigns.aa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alnerel.tattoodesigns.R;

/**
 * Fixed app settings and the store/share actions.
 */
public class AppConfig {
    /**
     * Web store page prefix; the package name is appended to it.
     */
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /** Placeholder ids of test devices for the ad requests. */
    public static final String TEST_DEVICE_1 = "TEST_DEVICE_ID_1";
    public static final String TEST_DEVICE_2 = "TEST_DEVICE_ID_2";
    public static final String TEST_DEVICE_3 = "TEST_DEVICE_ID_3";
    public static final String TEST_DEVICE_4 = "TEST_DEVICE_ID_4";

    /** "dd-MM-yyyy" date used when no rewarded video has been received yet. */
    public static final String DEFAULT_UPDATE_DATE = "01-01-2016";

    /** Word put before the app's short name in the feedback mail subject. */
    public static final String APP_NAME_PREFIX = "Android";

    /** Store link of this app. */
    public static String appLink = STORE_URL + "com.alnerel.tattoodesigns";

    /** StartApp ads follow the stored ad settings. */
    public static boolean isStartAppEnabled(Context context) {
        return AdPolicy.isAdEnabled(context, "StartApp");
    }

    /** Store page of a package: the market app, else the web page. */
    public static void openPlayStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + packageName)));
        }
    }

    public static void openPlayStore(Context context) {
        openPlayStore(context, context.getPackageName());
    }

    public static void openPlayStorePage(Context context, String packageName) {
        openPlayStore(context, packageName);
    }

    public static void openRateApp(Context context) {
        // Rating opens the same page as openPlayStore(context).
        openPlayStore(context, context.getPackageName());
    }

    /** Starts an installed app; its store page when it has no launch screen. */
    public static void openApp(Context context, String packageName) {
        // Null when the package is not installed or has no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            context.startActivity(launch);
        } else {
            openPlayStore(context, packageName);
        }
    }

    /** Lets the user share this app's store link. */
    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getShareText(activity, activity.getString(R.string.share_app_message)));
        // A chooser is shown every time, even when a default sharing app is set.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app_chooser)));
    }

    /** The message followed by this app's store link. */
    public static String getShareText(Activity activity, String message) {
        // Uses the running package name, while appLink is fixed to this app's id.
        return message + "\n" + STORE_URL + activity.getPackageName();
    }

    /** Category id from the stored settings response ("1" before any response). */
    public static String getDefaultId(Context context) {
        // "1" applies until a settings response has stored "category_id".
        return AppUtils.getString(context, "category_id", "1");
    }

    /** Folder where downloaded idea images are kept (the app's save folder). */
    public static String getCachePath(Activity activity) {
        return AppUtils.getSavePath(activity, false);
    }
}
