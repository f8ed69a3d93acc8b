/*
 * Launches app screens under Robolectric with each ad network's fill switched on or off, then
 * checks what the ad container holds, which analytics lines were logged under the "Analytics" tag,
 * and which values the ad code left in the default preferences. Each test first edits those
 * preferences to choose the ad mode, alternation, positions and intervals, then launches a screen.
 * launch() and idle() run the queued main-looper work so ad callbacks have finished before
 * anything is asserted. events() counts log lines, so failures, retries and displays can be
 * checked as numbers. noFill() switches every network back off after each test.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.ads.banner.Banner;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Banners, natives, interstitials, direct and rewarded ads through the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Turns fill off for all three networks after each test, so a network one test switched on
     * does not carry its fill into the next.
     */
    @After
    public void noFill() {
        AdSettings.setFill(false);
        MobileAds.setFill(false);
        StartAppSDK.setFill(false);
    }

    /**
     * The ad settings the tests change (add_data, direct_position, impressions_interval and the
     * rest) are read from these default preferences. apply() updates the in-memory values at once,
     * so the next launch already sees an edit.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs only the main-looper tasks that are due now. Delayed work, such as the 3 s banner
     * blink, needs idleFor to move the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity, and the idle() after it delivers the
        // ad callbacks that creation triggered before the test looks at the screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** How many analytics events ending in this network/label were recorded so far. */
    private static int events(String label) {
        // Matches on the end of each message, so any prefix is ignored. ShadowLog keeps its
        // entries for the whole test, so counts build up across launches and tests compare running
        // totals.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.endsWith(label)) n++;
        }
        return n;
    }

    private static LinearLayout container(Activity activity) {
        // The container's tag names the network that filled it ("Admob", "Facebook", "Start App"),
        // or is null when nothing filled.
        return activity.findViewById(R.id.adContainer);
    }

    private static ShayariTypeDialogActivity typeDialog() {
        // Each launch of this screen counts as one direct-ad request in the tests below.
        return launch(ShayariTypeDialogActivity.class, null);
    }

    @Test
    public void bannerShowsFilledNetworkAfterOneRetryAndFallback() {
        // Default mode 4 is Google: it fills, so the container shows its banner tagged "Admob".
        MobileAds.setFill(true);
        LinearLayout ads = container(launch(MyIdeasActivity.class, null));
        assertEquals("Admob", ads.getTag());
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
        // The flag is true after the Google banner filled, and it is false again once the Facebook
        // banner fills further down.
        assertTrue(prefs().getBoolean("previous_load_banner_add_data", false));

        // Mode 1 without alternation starts with Google; Google fails, is retried once, then
        // Facebook fills.
        MobileAds.setFill(false);
        AdSettings.setFill(true);
        // Mode 1 with the alternation check off always starts with Google.
        prefs().edit().putInt("add_data", 1).putBoolean("check_previous_load_add_data", false).apply();
        ads = container(launch(MyIdeasActivity.class, null));
        assertEquals("Facebook", ads.getTag());
        assertTrue(ads.getChildAt(0) instanceof com.facebook.ads.AdView);
        // Two Google failures with one retry between them: the first request fails, the retry
        // fails, and only then does the Facebook fallback run.
        assertEquals(2, events("Admob / Banner Failed To ReceiveAd"));
        assertEquals(1, events("Admob / Banner Add Retry"));
        assertFalse(prefs().getBoolean("previous_load_banner_add_data", true));

        // Nothing fills but StartApp: its banner is the last resort.
        AdSettings.setFill(false);
        StartAppSDK.setFill(true);
        ads = container(launch(MyIdeasActivity.class, null));
        assertEquals("Start App", ads.getTag());
        assertTrue(ads.getChildAt(0) instanceof Banner);
        assertEquals(View.VISIBLE, ads.getVisibility());

        // With no fill anywhere the container is emptied and hidden.
        StartAppSDK.setFill(false);
        ads = container(launch(MyIdeasActivity.class, null));
        // With no fill anywhere, the tag is cleared, every child is removed and the container is
        // set to GONE.
        assertNull(ads.getTag());
        assertEquals(0, ads.getChildCount());
        assertEquals(View.GONE, ads.getVisibility());
    }

    @Test
    public void bannerAlternatesNetworksWhenAsked() {
        AdSettings.setFill(true);
        MobileAds.setFill(true);
        // With the check on, mode 1 begins with Facebook and then takes the other network on each
        // launch, giving Facebook, Admob, Facebook.
        prefs().edit().putInt("add_data", 1).putBoolean("check_previous_load_add_data", true).apply();
        String[] expected = {"Facebook", "Admob", "Facebook"};
        for (String network : expected) {
            assertEquals(network, container(launch(MyIdeasActivity.class, null)).getTag());
        }
        // Without the check, mode 1 always takes Google.
        prefs().edit().putBoolean("check_previous_load_add_data", false).apply();
        assertEquals("Admob", container(launch(MyIdeasActivity.class, null)).getTag());
    }

    @Test
    public void nativeAdShowsOrFallsBackToBanner() {
        // The path points to no file; the test looks only at the ad container.
        Intent share = new Intent().putExtra("image_uri", "/none.jpg");
        AdSettings.setFill(true);
        LinearLayout ads = container(launch(ShareActivity.class, share));
        assertEquals(View.VISIBLE, ads.getVisibility());
        // A filled native ad is the container's single child.
        assertEquals(1, ads.getChildCount());
        assertEquals(1, events("Facebook / Native Install Add Displayed"));

        AdSettings.setFill(false);
        MobileAds.setFill(true);
        ads = container(launch(ShareActivity.class, share));
        // When the native request fails, the container gets a Google banner instead, tagged
        // "Admob".
        assertEquals(1, events("Facebook / Native Failed To ReceiveAd"));
        assertEquals("Admob", ads.getTag());
        assertTrue(ads.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
    }

    @Test
    public void rotateDataBlinksTheBanner() {
        MobileAds.setFill(true);
        prefs().edit().putBoolean("rotate_data", true).apply();
        MyAlbumActivity album = launch(MyAlbumActivity.class, null);
        LinearLayout ads = container(album);
        // Moves the clock past the 3 s blink, so the first banner is visible before the reload is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals("Admob", ads.getTag());
        // Returning from an outside screen reloads the banner: it blinks off for 3 s.
        album.onActivityResult(RequestCodes.EXTERNAL_ACTIVITY, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.GONE, ads.getVisibility());
        // Another 3.1 s brings the banner back after its blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(View.VISIBLE, ads.getVisibility());
        // Without rotate_data a reload leaves it shown.
        prefs().edit().putBoolean("rotate_data", false).apply();
        album.onActivityResult(RequestCodes.EXTERNAL_ACTIVITY, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, ads.getVisibility());
    }
    @Test
    public void directAdFollowsPositionAndInterval() {
        MobileAds.setFill(true);
        // direct_position defaults to 2: every second screen shows a Google interstitial.
        typeDialog();
        assertEquals(0, events("Admob / Interstitial Add Displayed"));
        typeDialog();
        assertEquals(1, events("Admob / Interstitial Add Displayed"));
        // After a show, the counter goes back to 0 and the show time is stored in
        // previous_load_add_timemills.
        assertEquals(0, prefs().getInt("direct_ad_counter", -1));
        assertTrue(System.currentTimeMillis() - prefs().getLong("previous_load_add_timemills", 0) < 60000);
        // A minute must pass since the last show.
        prefs().edit().putLong("impressions_interval", 60000).apply();
        // Two more launches would reach the position again, but the last show was less than 60000
        // ms ago, so the display count stays at 1.
        typeDialog();
        typeDialog();
        assertEquals(1, events("Admob / Interstitial Add Displayed"));
        // Position 0 uses the regular rule: every interstitial_position-th request.
        prefs().edit().putLong("impressions_interval", 0).putInt("direct_position", 0)
                .putInt("interstitial_position", 3).apply();
        // With direct_position 0 and interstitial_position 3, the first two of these launches show
        // nothing and the third shows the second interstitial.
        typeDialog();
        typeDialog();
        assertEquals(1, events("Admob / Interstitial Add Displayed"));
        typeDialog();
        assertEquals(2, events("Admob / Interstitial Add Displayed"));
    }

    @Test
    public void interstitialFallsBackThroughNetworksUntilTheErrorLimit() {
        StartAppSDK.setFill(true);
        // direct_position 1 requests a direct ad on every launch, and max_ad_error_count 2 sets
        // the limit.
        prefs().edit().putInt("add_data", 1).putBoolean("check_previous_load_add_data", false)
                .putInt("direct_position", 1).putInt("max_ad_error_count", 2).apply();
        // Google fails, Facebook is tried, Google once more, then StartApp shows.
        typeDialog();
        assertEquals(2, events("Admob / Interstitial Failed To ReceiveAd"));
        assertEquals(1, events("Facebook / Interstitial Failed To ReceiveAd"));
        assertEquals(1, events("Start App / Interstitial Add Displayed"));
        // The stored error count ends at 2, the limit, even though three network failures were
        // logged.
        assertEquals(2, prefs().getInt("direct_ad_error_count", 0));
        // The error limit is reached: no more direct ads are tried.
        typeDialog();
        // The totals stay unchanged on this launch because no network is asked.
        assertEquals(2, events("Admob / Interstitial Failed To ReceiveAd"));
        assertEquals(1, events("Start App / Interstitial Add Displayed"));
    }

    /** Clicks the custom-text entry of the verse type dialog (it opens CustomKeyboardActivity). */
    private static void clickCustomText(ShayariTypeDialogActivity dialog) {
        ((RecyclerView) dialog.findViewById(R.id.recycler_view)).getChildAt(1).performClick();
    }

    private static String started(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call uses up one start,
        // and it returns null when nothing was started since the last call.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void startActivityWithAdShowsApplicationsDirectAdThenStarts() {
        MobileAds.setFill(true);
        // meta_data is set to an empty JSON object, direct_add is on, and position 1 asks for a
        // direct ad on every request.
        prefs().edit().putString("meta_data", "{}").putBoolean("direct_add", true)
                .putInt("direct_position", 1).apply();
        ShayariTypeDialogActivity dialog = typeDialog();
        String keyboard = CustomKeyboardActivity.class.getName();
        // No direct ad is ready yet: the screen opens at once and one is loaded.
        clickCustomText(dialog);
        assertEquals(keyboard, started(dialog));
        idle();
        // Now it is shown first and the screen opens when it closes.
        clickCustomText(dialog);
        // The direct ad is now showing, so the keyboard screen has not been started yet; idle()
        // lets the ad close, and then the screen opens.
        assertNull(started(dialog));
        idle();
        assertEquals(keyboard, started(dialog));
        assertTrue(System.currentTimeMillis() - prefs().getLong("previous_load_add_timemills", 0) < 60000);
        // The next ad (loaded again) waits for the interval; the screen opens at once.
        prefs().edit().putLong("impressions_interval", 60000).apply();
        // idle() lets the next ad finish loading before the click. With the interval set, that ad
        // is not shown and the screen opens at once.
        idle();
        clickCustomText(dialog);
        assertEquals(keyboard, started(dialog));
    }

    @Test
    public void adCallbackIsAlwaysAnswered() {
        MobileAds.setFill(true);
        // With a keyboard type saved, no picker opens on launch, so the shown-dialog count starts
        // from zero.
        prefs().edit().putInt(RequestCodes.KEYBOARD_TYPE, 0).putBoolean("direct_add", true).apply();
        View choose = launch(CustomKeyboardActivity.class, null).findViewById(R.id.choose_keyboard);
        // The keyboard picker opens from the callback: at once while the ad is only preloaded,
        choose.performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        idle();
        // after the application's direct ad closes once it is shown,
        choose.performClick();
        // The count stays at 1 while the ad is showing and reaches 2 only after idle() lets the ad
        // close.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // and at once when offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        choose.performClick();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void rewardedVideoFromHomeGivesAdFreeTime() throws Exception {
        MobileAds.setFill(true);
        // meta_data is a JSON string nested inside the stored response, so its quotes are escaped
        // twice.
        String meta = "{\\\"check_google_rewarded_video_ad\\\":1,\\\"rewarded_video_ad_impressions_interval\\\":600000}";
        // The update date is stored as a string of epoch milliseconds one second in the past, and
        // the error count is preset to 5.
        prefs().edit().putString("last_responce_data", "{\"statuscode\":1,\"add_data\":4,\"direct_position\":2,\"meta_data\":\"" + meta + "\"}")
                .putString("last_responce_update_date", "" + (System.currentTimeMillis() - 1000))
                .putInt("direct_ad_error_count", 5).apply();
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View reward = home.findViewById(R.id.reward_ad_button);
        // Polls for up to 100 rounds (10 s of looper time and about 5 s of real sleep). The sleep
        // lets work off the main thread move forward between advances of the looper.
        for (int i = 0; i < 100 && reward.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, reward.getVisibility());
        // Loading the stored response set the direct-ad error count back to 0.
        assertEquals(0, prefs().getInt("direct_ad_error_count", -1));
        reward.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the reward, the 600000 ms interval from meta_data is copied into the temp key.
        assertEquals(600000L, prefs().getLong("rewarded_video_ad_impressions_interval_temp", 0));
        // No banner and no direct ad while the ad-free time runs.
        prefs().edit().putInt("direct_position", 1).apply();
        LinearLayout ads = container(launch(MyIdeasActivity.class, null));
        assertEquals(0, ads.getChildCount());
        assertEquals(0, events("Admob / Interstitial Add Displayed"));
        // Once it has run out, ads come back.
        prefs().edit().putLong("rewarded_video_ad_previous_load_add_timemills", System.currentTimeMillis() - 600001).apply();
        ads = container(launch(MyIdeasActivity.class, null));
        assertEquals("Admob", ads.getTag());
        assertEquals(1, events("Admob / Interstitial Add Displayed"));
    }
}
