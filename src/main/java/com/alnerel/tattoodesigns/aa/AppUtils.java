package com.alnerel.tattoodesigns.aa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.android.objects.ImageData;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers: preferences, dates, network, installed apps, dialog contexts, the app's save
 * folder and bitmaps, share intents and HTTP client setup.
 */
public class AppUtils {
    /** File name prefix of idea images saved by the ideas screen. */
    private static final String IDEA_PREFIX = "Tattoo For Girls Images_";
    /**
     * Extension of idea image names. getImagePath and isImageCached only find a download if it was
     * written under this same extension.
     */
    private static final String IDEA_FORMAT = "jpg";

    /* ------------------------------ preferences (one store) ------------------------------ */

    private static SharedPreferences prefs(Context context) {
        // Every getter and setter uses this one default store, so a key written by any put method
        // is read back by the get method of the same type. Reading a key with a different type
        // throws ClassCastException.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static String getPreference(Context context, String key, String def) {
        return getString(context, key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void put(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static void put(Context context, String key, long value) {
        putLong(context, key, value);
    }

    public static void put(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static void saveInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static void savePreference(Context context, String key, int value) {
        putInt(context, key, value);
    }

    /* ----------------------------------------- dates ----------------------------------------- */

    public static String formatDate(long millis, String pattern) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        // Locale.ENGLISH keeps digits and month names fixed whatever the device language. The time
        // zone is the device default.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(millis));
    }

    /** Rewrites a date from one pattern to another; an unparsable date is returned unchanged. */
    public static String convertDateFormat(String date, String from, String to) {
        try {
            // Only ParseException is caught. An invalid from or to pattern throws
            // IllegalArgumentException to the caller.
            return new SimpleDateFormat(to, Locale.ENGLISH).format(new SimpleDateFormat(from, Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            Logger.logException(e);
            return date;
        }
    }

    /** Whole days from start to end, both "yyyy-MM-dd" (negative when end is earlier; 0 if unparsable). */
    public static int daysBetween(String start, String end) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // UTC has no daylight-saving shifts, so every day is exactly 86400000 ms and the division
        // below never loses a day. For example, a 30-day span gives 30 * 86400000 / 86400000 = 30.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // The format is lenient by default, so out-of-range fields such as month 13 roll over
            // instead of failing.
            return (int) ((format.parse(end).getTime() - format.parse(start).getTime()) / 86400000L);
        } catch (ParseException e) {
            Logger.logException(e);
            return 0;
        }
    }

    public static int getDaysBetween(String start, String end) {
        return daysBetween(start, end);
    }

    /** Difference end - start of two millisecond-time strings. */
    public static long getMillisBetween(String start, String end) {
        // Both strings must be decimal longs. Otherwise Long.parseLong throws
        // NumberFormatException, which is not caught here.
        return Long.parseLong(end) - Long.parseLong(start);
    }

    /* ---------------------------------- network and packages --------------------------------- */

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null. With no active network the answer is false.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Flags 0 only test that the package is present. NameNotFoundException means the
            // package is not installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return isAppInstalled(context, packageName);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Own package not found: 0 is returned rather than an exception.
            return 0;
        }
    }

    /* ------------------------------------ dialog contexts ------------------------------------ */

    /** The given activity wrapped in the framework's light alert-dialog theme. */
    public static Context getDialogContext(Context context) {
        // The given context is only wrapped, not changed. Dialogs built from the wrapper take the
        // Material light alert theme, which exists from API 21.
        return new ContextThemeWrapper(context, android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    public static Context getThemedContext(Context context) {
        return getDialogContext(context);
    }

    public static Context getContextWrapper(Context context) {
        return getDialogContext(context);
    }

    /* ---------------------------------------- files ---------------------------------------- */

    /** The app's save folder: edited photos and downloaded idea images. */
    private static File saveFolder() {
        // Every save, listing and cache check uses this one folder. Moving it leaves earlier
        // images behind, and they are no longer listed or seen as downloaded.
        return new File(Environment.getExternalStorageDirectory(), "TattooDesigns");
    }

    /** A new timestamped .jpg path in the pictures folder (the folder is made, the file is not). */
    public static File createImageFile() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The result of mkdirs is not checked. The name has one-second resolution, so two calls
        // within the same second return the same path.
        dir.mkdirs();
        return new File(dir, "IMG_" + formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".jpg");
    }

    /** Path of the save folder, made first when create is true. */
    public static String getSavePath(Context context, boolean create) {
        File dir = saveFolder();
        if (create) {
            // A failed mkdirs is not reported; the path is returned anyway.
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** Absolute paths of the image files in the save folder, newest first. */
    public static ArrayList<String> getSavedImages() {
        ArrayList<String> paths = new ArrayList<String>();
        File[] files = saveFolder().listFiles();
        // listFiles gives null when the folder is missing or unreadable; that case yields an empty
        // list.
        if (files == null) {
            return paths;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Arguments are swapped so the newest comes first. The sort is stable, so files
                // with equal times keep the listing order.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            // The name is lower-cased, so ".JPG" matches too. Folders and other extensions are
            // skipped.
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    /**
     * Writes the bitmap as name.format ("png" or "jpg") in the save folder at the given quality
     * and returns its absolute path, or null when the bitmap could not be compressed.
     */
    public static String saveImage(Context context, Bitmap bitmap, String name, int quality, String format) throws IOException {
        File dir = saveFolder();
        dir.mkdirs();
        File file = new File(dir, name + "." + format);
        // Any format other than "png" (in any case) is written as JPEG data, but the name keeps
        // the given extension. PNG ignores quality; JPEG expects 0 to 100.
        Bitmap.CompressFormat compressFormat = "png".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        // A file of the same name is overwritten.
        OutputStream out = new FileOutputStream(file);
        boolean written;
        try {
            written = bitmap.compress(compressFormat, quality, out);
        } finally {
            // The stream is closed even when compress throws. A false result leaves a partial
            // file, which is deleted below.
            out.close();
        }
        if (!written) {
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }

    public static String saveBitmap(Context context, Bitmap bitmap, String name, int quality, String format) throws IOException {
        return saveImage(context, bitmap, name, quality, format);
    }

    /** Path the ideas screen saves this idea image under (see MyIdeasActivity's save task). */
    public static String getImagePath(Context context, ImageData data) {
        // Example: id 7 and name "rose" give "Tattoo For Girls Images_7_rose.jpg" in the save
        // folder.
        return new File(saveFolder(), IDEA_PREFIX + data.id + "_" + data.name + "." + IDEA_FORMAT).getAbsolutePath();
    }

    /** True when this idea image has already been downloaded into the save folder. */
    public static boolean isImageCached(Context context, ImageData data) {
        // Only existence is checked, not size or readability.
        return new File(getImagePath(context, data)).exists();
    }

    /** Tells the media scanner about a new, changed or removed file. */
    public static void scanFile(Context context, File file) {
        // Null MIME types let the scanner go by the file extension. No completion callback is
        // wanted.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static void refreshGallery(Context context, File file) {
        scanFile(context, file);
    }

    public static boolean canAccessFile(Context context, String path) {
        File file = new File(path);
        return file.exists() && file.canRead();
    }

    public static boolean fileExists(Context context, String path) {
        return canAccessFile(context, path);
    }

    public static void deleteFile(Context context, File file) {
        // The result of delete is ignored. The scan runs either way, so the media store follows
        // whatever is left on disk.
        file.delete();
        scanFile(context, file);
    }

    public static void cleanupFile(Context context, File file) {
        deleteFile(context, file);
    }

    /* ------------------------------------ bitmaps and views ---------------------------------- */

    /** A small bitmap filled with one colour (tiled as a texture or stretched as a background). */
    public static Bitmap createColorBitmap(int color) {
        // 100 x 100 ARGB_8888 takes 40,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The view drawn into a bitmap of its size, or null when it has not been laid out. */
    public static Bitmap getBitmapFromView(View view) {
        // Before layout, width and height are 0, and createBitmap would throw
        // IllegalArgumentException for them.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Typeface of the keyboard screen's editor. */
    public static Typeface getTypeface(Context context) {
        // Always the default typeface; the context is not read.
        return Typeface.DEFAULT;
    }

    /* ---------------------------------------- intents ---------------------------------------- */

    public static void setIntentPackage(Context context, Intent intent, String packageName) {
        // The intent can then resolve only within that package. If the package is not installed,
        // startActivity throws ActivityNotFoundException.
        intent.setPackage(packageName);
    }

    public static void setPackageForIntent(Context context, Intent intent, String packageName) {
        setIntentPackage(context, intent, packageName);
    }

    public static void addPackageToIntent(Context context, Intent intent, String packageName) {
        setIntentPackage(context, intent, packageName);
    }

    /* ------------------------------------------- ads ----------------------------------------- */

    /** Native ads on the keyboard screen follow the stored ad settings. */
    public static boolean isNativeAdEnabled(Context context) {
        return AdPolicy.isAdEnabled(context, "NativeAd");
    }

    /* ------------------------------------------ http ----------------------------------------- */

    /**
     * Timeouts and redirects for a backend request; content requests (retry true) are retried
     * twice, the settings request (false) is not, since it falls back to its cached answer.
     */
    public static void configureClient(Context context, AsyncHttpClient client, boolean retry) {
        // 20000 ms, i.e. 20 s, applies to both connecting and reading the response.
        client.setTimeout(20000);
        client.setEnableRedirects(true);
        // With retry true a request is tried up to 3 times, 1000 ms apart. With false it is tried
        // once.
        client.setMaxRetriesAndTimeout(retry ? 2 : 0, 1000);
    }

    public static void configureRequester(Context context, AsyncHttpClient client, boolean retry) {
        configureClient(context, client, retry);
    }

    public static void setupAdRequester(Context context, AsyncHttpClient client, boolean retry) {
        configureClient(context, client, retry);
    }

    public static void registerRequest(Context context, AsyncHttpClient client, boolean retry) {
        configureClient(context, client, retry);
    }
}
