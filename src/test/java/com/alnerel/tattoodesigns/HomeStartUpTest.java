/*
 * Drives SplashActivity under Robolectric against a local HTTP backend. Each test writes that
 * backend's port into the base_url preference, then checks what start-up leaves in the default
 * shared preferences, the views, the dialogs and the started intents. Tests that need other server
 * data call useSettings before launching, and goOnline switches the shadow connectivity manager
 * between a Wi-Fi connection and none. Requests finish off the main thread, so settle and waitFor
 * alternate moving the main looper's clock with real sleeps. tearDown stops the server and clears
 * the data property and the ad fill flag, so every test begins from the defaults.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.DoubleBackGuard;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.alnerel.tattoodesigns.t.CategoryDao;
import com.android.objects.ShayariCategoryData;
import com.google.android.gms.ads.MobileAds;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import server.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's start-up against the backend stand-in, and its other jobs. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartUpTest {
    /**
     * The app reads its settings from the default shared preferences, so the tests seed and
     * inspect the same instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The store URI the rate, update and prompt paths are all expected to open for this package.
     */
    private static final String STORE = "market://details?id=com.alnerel.tattoodesigns";
    private int port;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the returned port is used below, so each test's server gets its own
        // port.
        port = BackendServer.start(0);
        // commit() rather than apply() makes the address visible before the activity is launched
        // and sends its first request.
        prefs.edit().putString("base_url", "http://127.0.0.1:" + port + "/").commit();
    }

    @After
    public void tearDown() {
        // Clearing the property makes the next test read the default data again rather than this
        // test's modified copy.
        BackendServer.stop();
        System.clearProperty("backend.data");
        MobileAds.setFill(false);
    }

    @Test
    public void startUpFetchesCachesAndAppliesTheSettings() throws Exception {
        // A package installed on the shadow package manager, which the more-apps strip is expected
        // to leave out.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.stickermaker";
        shadowOf(app.getPackageManager()).installPackage(installed);

        SplashActivity home = launch();
        // The cached answer appearing marks the end of the request; settle then lets the main
        // thread apply it to the views.
        assertTrue(waitFor(() -> prefs.getString("last_responce_data", "").length() > 0));
        settle(10);

        // the token went with the request and came back in the answer
        String token = prefs.getString(RequestCodes.KEY_FCM_TOKEN, "");
        assertFalse(token.isEmpty());
        assertEquals(token, prefs.getString("token", ""));
        // The cache time is stored as a string of epoch milliseconds, so it is parsed before
        // comparing.
        assertTrue(Long.parseLong(prefs.getString("last_responce_update_date", "0")) > 0);
        // flags, ad ids (defaults where the server sends none), positions, category, meta data
        assertTrue(prefs.getBoolean("show_progress", false));
        assertEquals("ca-app-pub-1111111111111111/1111111111", prefs.getString("google_banner_id", ""));
        assertEquals("000000000000000_000000000000003", prefs.getString("facebook_native_id", ""));
        assertEquals(3, prefs.getInt("interstitial_position", 0));
        assertEquals("1", prefs.getString("category_id", ""));
        assertTrue(prefs.getString("meta_data", "").contains("http://127.0.0.1:" + port + "/images/body_arm.png"));
        assertEquals(300000L, prefs.getLong("impressions_interval", 0));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ideas_button).getVisibility());
        // more apps: this app and the installed one are left out
        assertEquals(View.VISIBLE, home.findViewById(R.id.more_apps_layout).getVisibility());
        RecyclerView strip = home.findViewById(R.id.more_apps_list);
        // Of the server's entries, this app and the installed package are dropped, leaving one.
        assertEquals(1, strip.getAdapter().getItemCount());
        // the server's version code equals the app's: no update dialog
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // tapping the entry opens its store page
        strip.measure(0, 0);
        // Without a measure and layout pass the RecyclerView creates no child views and
        // getChildAt(0) would be null.
        strip.layout(0, 0, 720, 200);
        strip.getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.photoframes", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void newerVersionShowsUpdateDialogAndPhotoIdeasZeroHidesIdeas() throws Exception {
        // Arguments come in pairs of text to find and its replacement: a version code above the
        // app's and photo_ideas set to 0.
        useSettings("\"current_version_code\": 1", "\"current_version_code\": 2", "\"photo_ideas\": 1", "\"photo_ideas\": 0");
        SplashActivity home = launch();
        String title = app.getString(R.string.alert_update_title);
        // The title is compared because other alert dialogs may be the latest one while start-up
        // runs.
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, home.findViewById(R.id.ideas_button).getVisibility());

        // The positive button of the update dialog leads to the store page.
        press(update, DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void answerWithOtherStatusIsNeitherCachedNorApplied() throws Exception {
        // Changing the settings' package_name changes the server's answer; the checks below expect
        // none of it to be cached or applied.
        useSettings("\"package_name\": \"com.alnerel.tattoodesigns\"", "\"package_name\": \"some.other.app\"");
        SplashActivity home = launch();
        // the progress dialog shows while the request runs and hides when it is done
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("", prefs.getString("last_responce_data", ""));
        assertFalse(prefs.contains("google_banner_id"));
        assertEquals(View.GONE, home.findViewById(R.id.more_apps_layout).getVisibility());
    }

    @Test
    public void cachedAnswerIsUsedWithinTheHourAndOfflineOlderIsFetchedAgain() throws Exception {
        // A minimal cached answer whose category 9 and photo_ideas 0 differ from the server's, so
        // any refetch would show.
        String cached = "{\"statuscode\":1,\"photo_ideas\":0,\"category_id\":\"9\"}";
        // Fifty minutes old: within the hour, so the cache is kept and applied without a request.
        prefs.edit().putString("last_responce_data", cached)
                .putString("last_responce_update_date", "" + (System.currentTimeMillis() - 50 * 60000L)).commit();
        SplashActivity home = launch();
        settle(30);
        assertEquals(cached, prefs.getString("last_responce_data", ""));
        assertEquals("9", prefs.getString("category_id", ""));
        assertEquals(View.GONE, home.findViewById(R.id.ideas_button).getVisibility());

        // Offline with the same 50-minute cache, start-up still applies it and shows no no-network
        // alert.
        goOnline(false);
        prefs.edit().putString("category_id", "").commit();
        launch();
        settle(10);
        assertEquals("9", prefs.getString("category_id", ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        goOnline(true);
        // Sixty-one minutes old and online: the cache is stale, so the server's category 1
        // replaces the cached 9 and the ideas button shows again.
        prefs.edit().putString("last_responce_update_date", "" + (System.currentTimeMillis() - 61 * 60000L)).commit();
        home = launch();
        assertTrue(waitFor(() -> "1".equals(prefs.getString("category_id", ""))));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ideas_button).getVisibility());
    }

    @Test
    public void offlineWithoutCacheAlertsAndNetworkSettingsRerunStartUp() throws Exception {
        // Offline with nothing cached, start-up cannot get settings and raises the no-network
        // alert.
        goOnline(false);
        SplashActivity home = launch();
        settle(10);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.perm_fail_no_net), shadowOf(alert).getTitle().toString());

        // The neutral button opens the wireless settings for a result.
        press(alert, DialogInterface.BUTTON_NEUTRAL);
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
        goOnline(true);
        // The result code does not matter: any return from the settings screen reruns start-up,
        // which now fetches the answer.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(waitFor(() -> prefs.getString("last_responce_data", "").length() > 0));
    }

    @Test
    public void clearsStoredDataAfterMoreThanClearDataCountDays() throws Exception {
        CategoryDao dao = new CategoryDao(app);
        ShayariCategoryData category = new ShayariCategoryData();
        category.id = "171";
        // A category stored under a second key of 17, which the clearing must remove.
        dao.saveCategory(category, "17");
        // A bitmap in the image loader's memory cache, which the clearing must also empty.
        ImageLoader.getInstance().getMemoryCache().put("key", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        long day = 86400000L, today = new Date().getTime();

        // No clear_data_count is stored: seven days back keeps the data and eight days back clears
        // it.
        prefs.edit().putString("last_user_update", AppUtils.formatDate(today - 7 * day, "dd-MM-yyyy")).commit();
        launch();
        assertEquals(1, dao.getCategories("17").size());

        prefs.edit().putString("last_user_update", AppUtils.formatDate(today - 8 * day, "dd-MM-yyyy")).commit();
        launch();
        assertTrue(dao.getCategories("17").isEmpty());
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
        // After clearing, last_user_update is set to today in the same dd-MM-yyyy form.
        assertEquals(AppUtils.formatDate(new Date().getTime(), "dd-MM-yyyy"), prefs.getString("last_user_update", ""));

        dao.saveCategory(category, "17"); // the settings' threshold: 3 days
        // With a threshold of 3, four days back is more than the count, so the data is cleared
        // again.
        prefs.edit().putInt("clear_data_count", 3).putString("last_user_update", AppUtils.formatDate(today - 4 * day, "dd-MM-yyyy")).commit();
        launch();
        assertTrue(dao.getCategories("17").isEmpty());
    }

    @Test
    public void rateShareAndFeedbackButtons() throws Exception {
        // Offline, the rate button only raises the no-network alert and starts no activity.
        goOnline(false);
        SplashActivity home = launch();
        home.findViewById(R.id.rate_us_btn).performClick();
        assertEquals(app.getString(R.string.perm_fail_no_net), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        goOnline(true);
        home.findViewById(R.id.rate_us_btn).performClick();
        assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());
        // Rating from the button sets rateus_count to -1, the same value the prompt's positive
        // button leaves.
        assertEquals(-1, prefs.getInt("rateus_count", 0));

        home.findViewById(R.id.share_btn).performClick();
        // Share starts a chooser; the ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.alnerel.tattoodesigns"));

        home.findViewById(R.id.feedback_btn).performClick();
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.dev_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback for "));
    }

    @Test
    public void ratePromptCycleOnReturnsFromTheAlbum() throws Exception {
        // Storage permissions are granted so the album button starts the album rather than asking
        // for them.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivity home = launch();
        assertTrue(waitFor(() -> prefs.getString("last_responce_data", "").length() > 0));

        // never counted (-99): the first return prompts at once and starts the count at 0
        returnFromAlbum(home);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(0, prefs.getInt("rateus_count", -5));
        press(prompt, DialogInterface.BUTTON_NEGATIVE);

        // After the prompt is declined at 0, two returns raise the count to 2 without a prompt and
        // the third prompts again.
        returnFromAlbum(home);
        returnFromAlbum(home);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, prefs.getInt("rateus_count", -5));
        returnFromAlbum(home);
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());

        // Accepting opens the store and sets the count to -1, after which returns neither prompt
        // nor count.
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORE, shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals(-1, prefs.getInt("rateus_count", 0));
        returnFromAlbum(home);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(-1, prefs.getInt("rateus_count", 0));
    }

    @Test
    public void rewardDialogShowsMinutesAndARewardAddsOneInterval() throws Exception {
        // With fill on, a rewarded video loads and the reward button becomes visible.
        MobileAds.setFill(true);
        SplashActivity home = launch();
        View reward = home.findViewById(R.id.reward_ad_button);
        assertTrue(waitFor(() -> reward.getVisibility() == View.VISIBLE));

        reward.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("10 minutes"));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        settle(2);
        // One reward stores 600000 ms, that is ten minutes, as the temporary interval, and the
        // button hides until another video loads.
        assertEquals(600000L, prefs.getLong("rewarded_video_ad_impressions_interval_temp", 0));
        assertEquals(View.INVISIBLE, reward.getVisibility());

        // The next dialog names 20 minutes, while the stored interval stays at 600000 ms.
        reward.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("20 minutes"));
        // no video loaded now: OK loads the next one, which brings the button back
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        settle(2);
        assertEquals(View.VISIBLE, reward.getVisibility());
        assertEquals(600000L, prefs.getLong("rewarded_video_ad_impressions_interval_temp", 0));
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws Exception {
        DoubleBackGuard.startTimer(0); // the guard is process-wide; start from no open window
        SplashActivity home = launch();
        home.onBackPressed();
        assertEquals(app.getString(R.string.exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());

        // Moving the looper clock 3.5 s closes the three-second window, so the next press shows
        // the toast again instead of leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        home.onBackPressed();
        assertFalse(home.isFinishing());
        // This press falls within the window opened by the previous one, so the activity finishes
        // with RESULT_OK.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());
    }

    /**
     * Idling after the click runs what the button posted, such as started activities or new
     * dialogs.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setup() takes the activity through create, start and resume, so start-up has begun when it
     * returns.
     */
    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** The album opened from the home button returns, as MyAlbumActivity does on back. */
    private void returnFromAlbum(SplashActivity home) throws Exception {
        // The settle lets the click's posted work run before the started intent is read.
        home.findViewById(R.id.album_button).performClick();
        settle(1);
        Intent album = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MyAlbumActivity.class.getName(), album.getComponent().getClassName());
        // Returning with RESULT_CANCELED matches the album's back, and the 1100 ms of looper time
        // lets a delayed prompt appear.
        shadowOf(home).receiveResult(album, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The server reads a copy of the default data with these replacements in settings.json. */
    private static void useSettings(String... replacements) throws Exception {
        // A fresh temporary directory per call, so the default data files are never modified.
        File dir = Files.createTempDirectory("backend").toFile(), settings = new File(dir, "settings.json");
        // Every plain file of the default data is copied, so the server finds all files and only
        // settings.json differs.
        for (File file : new File("stubs/server/data").listFiles(File::isFile)) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        String text = Files.readString(settings.toPath());
        // An odd number of arguments leaves the last one unpaired and replacements[i + 1] out of
        // range.
        for (int i = 0; i < replacements.length; i += 2) {
            // Each text to find must be present, so a changed data file fails here rather than
            // quietly leaving the setting unchanged.
            assertTrue(text.contains(replacements[i]));
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        Files.writeString(settings.toPath(), text);
        // The server reads this property for its data directory until tearDown clears it.
        System.setProperty("backend.data", dir.getPath());
    }

    private void goOnline(boolean online) {
        // A null active network means no connection; otherwise a connected Wi-Fi network is
        // reported.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Each round moves the looper clock 100 ms and sleeps 50 ms of real time, so both posted tasks
     * and background requests progress; settle(10) is one second of looper time.
     */
    private static void settle(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    /** Runs the main looper until the condition holds, at most about 8 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round, so one that already holds costs no waiting.
        for (int i = 0; i < 80 && !condition.getAsBoolean(); i++) {
            settle(1);
        }
        // The final check reports whether the condition holds after the last round.
        return condition.getAsBoolean();
    }
}
