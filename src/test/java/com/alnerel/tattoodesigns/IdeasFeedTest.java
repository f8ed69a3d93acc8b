/*
 * Opens MyIdeasActivity under Robolectric, with native graphics, for a category set beforehand in
 * the category_id preference, and checks its list, the CategoryDao storage and the dialogs and
 * intents it starts. Ideas come either from rows and totals inserted through the dao or from the
 * local HTTP backend whose address setUp stores as base_url; one test swaps in its own server
 * instead. The Scanner shadow answers scan listeners so the save, share and set-as flows can reach
 * their intents. Helpers find rows by child position and read each row's ImageData from its
 * preview button tag.
 */
package com.alnerel.tattoodesigns;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.alnerel.tattoodesigns.t.CategoryDao;
import com.android.objects.ImageData;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import server.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ideas feed (MyIdeasActivity) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = IdeasFeedTest.Scanner.class)
public class IdeasFeedTest {
    /**
     * The application context, shared by the dao, the preferences and the package and connectivity
     * shadows.
     */
    private Context app;
    private CategoryDao dao;
    /**
     * The backend's base URL with a trailing slash, against which the selected image paths are
     * compared.
     */
    private String base;

    /** The media scanner as on a device: it answers a listener with the scanned file's uri. */
    @Implements(MediaScannerConnection.class)
    public static class Scanner extends ShadowMediaScannerConnection {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener listener) {
            // The default shadow records the paths; the listener is passed as null there and
            // answered below instead.
            ShadowMediaScannerConnection.scanFile(context, paths, types, null);
            if (listener != null) {
                // Only the first path is answered, with a file URI built from it.
                listener.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dao = new CategoryDao(app);
        base = "http://127.0.0.1:" + BackendServer.start(0) + "/";
        // Stored before any activity is opened, so the screen's requests go to this test's server.
        AppUtils.putString(app, "base_url", base);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /** Runs the main looper (its clock moved on 100 ms each time) until done, at most about 5 s. */
    private static boolean waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets late requests and tasks run, so that a request that should not happen would show. */
    private static void settle() throws Exception {
        // Sleeping before each idle gives background requests time to post their results before
        // the looper runs them.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private MyIdeasActivity open(String categoryId) {
        // The category is stored before the activity is built, since the screen reads it when it
        // starts.
        AppUtils.putString(app, "category_id", categoryId);
        return Robolectric.buildActivity(MyIdeasActivity.class).setup().get();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.idea_list);
    }

    private static int shown(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    private static ImageData row(Activity activity, int child) {
        // Each row's preview button carries that row's ImageData as its tag.
        return (ImageData) list(activity).getChildAt(child).findViewById(R.id.previewButton).getTag();
    }

    private static void click(Activity activity, int child, int id) {
        list(activity).getChildAt(child).findViewById(id).performClick();
    }

    private static ImageData idea(String id) {
        ImageData data = new ImageData();
        data.id = id;
        data.name = "Stored " + id;
        // Rows built here are inserted straight into the dao, so no request supplies them.
        data.image = "http://127.0.0.1:1/images/idea_red.png";
        return data;
    }

    /** The intent in the chooser the activity started last. */
    private static Intent chosen(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Each of these actions is expected to start a chooser with EXTERNAL_APP_REQUEST_CODE_LOW.
        assertEquals(RequestCodes.EXTERNAL_APP_REQUEST_CODE_LOW, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void storedIdeasOfTheDefaultCategoryShowWithoutARequest() throws Exception {
        for (String id : new String[]{"391", "392", "393"}) {
            dao.insertImage(idea(id), "3", "3");
        }
        // A stored total of 3 equals the three stored rows, so there is nothing more to load.
        dao.saveTotalCount("3", "3", "3");
        MyIdeasActivity activity = open("3");
        assertTrue(waitFor(() -> shown(activity) == 3));
        settle();

        // the server has 13 ideas in category 3: a request would have added some
        assertEquals(3, shown(activity));
        assertEquals("391", row(activity, 0).id);
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
        // The stored total stays at 3 rather than the server's 13, which shows no answer was
        // applied.
        assertEquals(3, dao.getTotalCount("3", "3"));
        assertFalse(activity.canLoadMore());
    }

    @Test
    public void pagesAreFetchedStoredAndShownUntilTheTotal() throws Exception {
        MyIdeasActivity activity = open("3");
        // The first page holds six of the category's 13 ideas; the stored total becomes 13, so
        // more can load.
        assertTrue(waitFor(() -> shown(activity) >= 6));
        settle();
        // the first page
        assertEquals(6, shown(activity));
        assertEquals(6, dao.getImages("3", "3").size());
        assertEquals(13, dao.getTotalCount("3", "3"));
        assertEquals("301", row(activity, 0).id);
        assertTrue(activity.canLoadMore());

        // scrolling to the end fetches the next pages until the total is reached
        for (int i = 0; i < 5 && shown(activity) < 13; i++) {
            list(activity).scrollBy(0, 100000);
            waitFor(() -> activity.canLoadMore() || shown(activity) == 13);
        }
        // One more scroll after the total is reached must not fetch anything or add rows.
        list(activity).scrollBy(0, 100000);
        settle();
        assertEquals(13, shown(activity));
        assertFalse(activity.canLoadMore());
        List<ImageData> stored = dao.getImages("3", "3");
        // Stored ids run 301 to 313 in order, so every page was appended in the server's order.
        for (int i = 0; i < 13; i++) assertEquals(String.valueOf(301 + i), stored.get(i).id);
        assertEquals(View.GONE, activity.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void anEmptyPageOrAStatusZeroAnswerShowsTheEmptyView() throws Exception {
        // a category the server has no ideas for: an empty page with total 0
        MyIdeasActivity empty = open("9");
        // A stored total of 0 marks the category as fetched and empty.
        assertTrue(waitFor(() -> dao.getTotalCount("9", "9") == 0));
        settle();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyView).getVisibility());
        assertFalse(empty.canLoadMore());

        // statuscode 0: nothing of the answer is stored or shown
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", ex -> {
            // A status 0 answer that still carries one idea and a total, so storing any of it
            // would show.
            byte[] body = "{\"statuscode\":0,\"imageData\":[{\"id\":\"1\"}],\"total_count\":\"1\"}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        try {
            AppUtils.putString(app, "base_url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
            MyIdeasActivity refused = open("8");
            assertTrue(waitFor(() -> refused.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE));
            settle();
            assertEquals(0, dao.getImages("8", "8").size());
            // The total stays -1, which the dao returns for a category with no stored total.
            assertEquals(-1, dao.getTotalCount("8", "8"));
        } finally {
            // Stopped in finally so a failed check does not leave the server bound.
            refusing.stop(0);
        }
    }

    @Test
    public void previewShowsTheImageInTheDialog() throws Exception {
        MyIdeasActivity activity = open("2");
        // Waiting for child views as well as the count, since click() needs the row's views.
        assertTrue(waitFor(() -> shown(activity) == 3 && list(activity).getChildCount() > 0));
        click(activity, 0, R.id.previewButton);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView image = dialog.findViewById(R.id.previewImageView);
        // The drawable's bitmap is null until the image has been downloaded.
        assertTrue(waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap() != null));
        assertEquals(View.GONE, dialog.findViewById(R.id.progressView).getVisibility());
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
        Bitmap shownImage = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(0xFFC62828, shownImage.getPixel(shownImage.getWidth() / 2, shownImage.getHeight() / 2)); // idea_red.png

        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareWhatsappSetAsAndDownloadSaveScanAndStartTheirIntents() throws Exception {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // The package is installed so the com.whatsapp button goes ahead instead of showing the
        // install toast.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        MyIdeasActivity activity = open("2");
        assertTrue(waitFor(() -> shown(activity) == 3 && list(activity).getChildCount() > 1));
        // Earlier starts are dropped so the peeks below see only the intents started by these
        // clicks.
        shadowOf(activity).clearNextStartedActivities();

        // share: downloaded, saved in the save folder, scanned, then the share chooser
        String heartPath = AppUtils.getImagePath(app, row(activity, 0));
        click(activity, 0, R.id.moreButton);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        // The share path first downloads and saves the image to the path getImagePath gives for
        // that row, then scans it.
        assertTrue(new File(heartPath).isFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(heartPath));
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("file://" + heartPath), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // WhatsApp: the saved copy goes at once to WhatsApp
        click(activity, 0, R.id.whatsappButton);
        // This chooser is checked at once with no wait, since the copy saved by the share above is
        // used without a download.
        Intent toWhatsapp = chosen(activity);
        assertEquals("com.whatsapp", toWhatsapp.getPackage());
        assertEquals(Uri.fromFile(new File(heartPath)), toWhatsapp.getParcelableExtra(Intent.EXTRA_STREAM));

        // the generic share of a photo not saved yet: the user is told to load it first
        String wavePath = AppUtils.getImagePath(app, row(activity, 1));
        click(activity, 1, R.id.shareButton);
        // An image not yet saved is refused with a toast, and nothing is downloaded.
        assertEquals(app.getString(R.string.text_please_load_photo), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(wavePath).exists());

        // set as: downloaded, saved, scanned and offered to the set-as apps
        click(activity, 1, R.id.contextButton);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        Intent setAs = chosen(activity);
        assertEquals("android.intent.action.ATTACH_DATA", setAs.getAction());
        assertEquals(Uri.fromFile(new File(wavePath)), setAs.getData());
        assertEquals("image/*", setAs.getType());

        // the generic share of the saved photo: a fresh copy is downloaded and offered to the share chooser
        click(activity, 1, R.id.shareButton);
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        assertEquals(Uri.parse("file://" + wavePath), chosen(activity).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void offlineShowsTheNoConnectionDialogAndMissingWhatsappAToast() throws Exception {
        // Null active network info means no connection for every request in this test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // nothing stored: the first page cannot be fetched
        open("6");
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.text_no_connection_title), shadowOf(dialog).getTitle().toString());

        dao.insertImage(idea("71"), "7", "7");
        dao.saveTotalCount("7", "7", "1");
        MyIdeasActivity activity = open("7");
        // One stored row with a total of 1 shows without a request even offline.
        assertTrue(waitFor(() -> shown(activity) == 1 && list(activity).getChildCount() == 1));
        for (int id : new int[]{R.id.moreButton, R.id.contextButton}) {
            // Reset before each click so the latest alert dialog is the one this click raised.
            ShadowAlertDialog.reset();
            click(activity, 0, id);
            assertEquals(app.getString(R.string.text_no_connection_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // The package is not installed here, so only a toast follows and nothing is downloaded or
        // started.
        click(activity, 0, R.id.whatsappButton);
        assertEquals(app.getString(R.string.text_install_whatsapp), ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(AppUtils.getImagePath(app, idea("71"))).exists());
    }

    @Test
    public void selectReturnsThePathsAndHomeOpensTheEditor() throws Exception {
        // Storage permissions let the ideas button start the ideas screen rather than asking for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the start-up stores the settings' category, which the ideas screen shows
        assertTrue(waitFor(() -> "1".equals(AppUtils.getString(app, "category_id", null))));
        settle();
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.ideas_button).performClick();
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MyIdeasActivity.class.getName(), started.intent.getComponent().getClassName());

        // The screen is built from the intent the home screen started, so its result can be handed
        // back to the home screen.
        MyIdeasActivity ideas = Robolectric.buildActivity(MyIdeasActivity.class, started.intent).setup().get();
        assertTrue(waitFor(() -> shown(ideas) >= 6 && list(ideas).getChildCount() > 0));
        assertEquals("101", row(ideas, 0).id);
        click(ideas, 0, R.id.selectButton);
        assertTrue(ideas.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ideas).getResultCode());
        Intent result = shadowOf(ideas).getResultIntent();
        // Both extras carry the selected row's image URL from the backend.
        assertEquals(base + "images/idea_red.png", result.getStringExtra("image_path"));
        assertEquals(base + "images/idea_red.png", result.getStringExtra("crop_path"));

        // Feeding the result to the home screen opens MainActivity with both paths passed on
        // unchanged.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(base + "images/idea_red.png", editor.getStringExtra("image_path"));
        assertEquals(base + "images/idea_red.png", editor.getStringExtra("crop_path"));
    }
}
