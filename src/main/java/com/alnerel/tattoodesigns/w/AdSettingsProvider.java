package com.alnerel.tattoodesigns.w;

import android.app.Activity;
import android.content.Context;

import com.alnerel.tattoodesigns.R;
import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.android.objects.ImageData;
import com.loopj.android.http.RequestParams;

import java.io.File;

/**
 * Backend URLs and request parameters. The base URL is the "base_url" preference, else the
 * base_url string resource.
 */
public class AdSettingsProvider {

    /**
     * The path is appended as is, so the base must end with "/" for "ideas" to become a new path
     * segment.
     */
    private static String baseUrl(Context context) {
        return AppUtils.getString(context, "base_url", context.getString(R.string.base_url));
    }

    /** App settings (ad ids, flags, more apps, meta data). */
    public static String getAppDataUrl(Context context) {
        return baseUrl(context) + "app_data";
    }

    /** Verse categories of a parent. */
    public static String getShayariCategoriesUrl(Context context) {
        return baseUrl(context) + "shayari_categories";
    }

    /** Verses of a category. */
    public static String getShayariUrl(Context context) {
        return baseUrl(context) + "shayari";
    }

    /** A page of idea images. */
    public static String getIdeasUrl(Context context) {
        return baseUrl(context) + "ideas";
    }

    /**
     * Identifies the install by package, version code and the stored FCM token. The token is an
     * empty string when none is saved.
     */
    public static RequestParams getRequestParams(Context context) {
        RequestParams params = new RequestParams();
        params.put("package_name", context.getPackageName());
        params.put("version_code", String.valueOf(AppUtils.getVersionCode(context)));
        params.put("token", AppUtils.getString(context, RequestCodes.KEY_FCM_TOKEN, ""));
        return params;
    }

    /**
     * Only parent_id. The install parameters of the one-argument overload are not added.
     */
    public static RequestParams getRequestParams(Context context, String parentId) {
        RequestParams params = new RequestParams();
        params.put("parent_id", parentId);
        return params;
    }

    /**
     * offset and limit are sent as the given strings, with no check on their range.
     */
    public static RequestParams getRequestParams(Context context, String categoryId, String offset, String limit) {
        RequestParams params = new RequestParams();
        params.put("category_id", categoryId);
        params.put("offset", offset);
        params.put("limit", limit);
        return params;
    }

    public static RequestParams buildParams(Context context, String categoryId) {
        RequestParams params = new RequestParams();
        params.put("category_id", categoryId);
        return params;
    }

    /** "file://" uri of the downloaded copy in cachePath when there is one, else the image URL. */
    public static String getImagePath(Activity activity, ImageData data, String cachePath) {
        // Only the file name of the app's image path is used. A path ending ".../abc.jpg" is
        // looked for as cachePath/abc.jpg.
        File file = new File(cachePath, new File(AppUtils.getImagePath(activity, data)).getName());
        return file.exists() ? "file://" + file.getAbsolutePath() : data.image;
    }

    /** URL of the full image (downloaded, and handed back as the chosen photo). */
    public static String getImageUrl(Context context, ImageData data) {
        // Always the remote URL, even when a cached copy exists.
        return data.image;
    }
}
