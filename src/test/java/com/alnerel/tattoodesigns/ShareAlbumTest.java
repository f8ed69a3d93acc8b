/*
 * Tests ShareActivity, opened for a result from the editor's save or the album's send button, and
 * MyAlbumActivity, which lists images in the TattooDesigns folder on external storage. Images are
 * saved as small PNGs with chosen modification times so the album's newest-first order can be
 * checked. Installed apps and network state are set through Robolectric shadows before each
 * action. Share intents are read from the chooser the screens start, and results are passed back
 * by hand with receiveResult or onActivityResult. waitFor polls the main looper for work done on
 * other threads, such as image loading.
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
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The share screen (from the editor's save and the album's send) and the album. */
@RunWith(RobolectricTestRunner.class)
public class ShareAlbumTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The folder the editor saves into and the album reads; tests create it through saved.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "TattooDesigns");

    /**
     * Writes an 8 x 8 PNG and sets its modification time, which decides its place in the album.
     */
    private File saved(String name, long modified) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Set after the stream is closed, so the write cannot change it again.
        file.setLastModified(modified);
        return file;
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The share buttons look for an installed package before sharing to that app.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void offline() {
        // A Wi-Fi network reported as disconnected rather than no network at all, so screens that
        // read the connected state see offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 100 rounds of 50 ms, then a final check, so a condition still unmet after about 5
        // s fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * The newest alert dialog; callers read it right after the click that should open it.
     */
    private static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static String message() { return String.valueOf(shadowOf(alert()).getMessage()); }

    private MyAlbumActivity album() throws Exception {
        final MyAlbumActivity album = Robolectric.buildActivity(MyAlbumActivity.class).setup().get();
        final View list = album.findViewById(R.id.recyclerView);
        // Done once layout has settled and either rows are bound or the empty text shows, so both
        // full and empty albums return.
        waitFor(() -> !list.isLayoutRequested() && (((RecyclerView) list).getChildCount() > 0
                || album.findViewById(R.id.txt_no_share).getVisibility() == View.VISIBLE));
        return album;
    }

    /** Image paths of the album's rows, top to bottom. */
    private static List<Object> rows(MyAlbumActivity album) {
        RecyclerView list = album.findViewById(R.id.recyclerView);
        List<Object> paths = new ArrayList<>();
        // Each row's delete button is tagged with its image path, so the tags list the paths in
        // screen order.
        for (int i = 0; i < list.getChildCount(); i++) paths.add(list.getChildAt(i).findViewById(R.id.deleteImage).getTag());
        return paths;
    }

    /**
     * Always acts on the first row, which holds the newest image.
     */
    private static void clickRow(MyAlbumActivity album, int id) {
        ((RecyclerView) album.findViewById(R.id.recyclerView)).getChildAt(0).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent inside the chooser the activity started. */
    private static Intent chosen(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share or set-as intent is the chooser's EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The share screen as the first row's send button opens it. */
    private static ShareActivity shareFromAlbum(MyAlbumActivity album, File file) {
        clickRow(album, R.id.iv_send);
        // Send starts the share screen for a result with request code 666, the same code later fed
        // to the album's onActivityResult.
        assertEquals(666, shadowOf(album).getNextStartedActivityForResult().requestCode);
        Intent intent = shadowOf(album).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(file.getPath(), intent.getStringExtra("image_uri"));
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private static boolean cached(ImageLoader loader, String uri) {
        // Memory cache keys start with the loaded uri followed by an underscore, so a prefix match
        // finds any cached size of that image.
        for (String k : loader.getMemoryCache().keys()) if (k.startsWith(uri + "_")) return true;
        return false;
    }

    /**
     * Save writes a PNG into the folder and opens ShareActivity for a result with "from_main".
     * Back returns the path and keeps the editor open, while close keeps the file and the editor
     * then finishes with RESULT_OK.
     */
    @Test
    public void editorSaveOpensShareBackKeepsEditorCloseFinishesIt() throws Exception {
        grantStorage();
        final MainActivity editor = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.main_save_btn).performClick();
        // Saving runs off the main thread, so the start is polled for.
        waitFor(() -> shadowOf(editor).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertTrue(intent.getBooleanExtra("from_main", false));
        File file = new File(intent.getStringExtra("image_uri"));
        assertEquals(folder, file.getParentFile());
        // A non-empty file shows that the save actually wrote an image.
        assertTrue(file.length() > 0);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        share.onBackPressed();
        // Back sets RESULT_CANCELED but still hands the path back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
        assertEquals(file.getPath(), shadowOf(share).getResultIntent().getStringExtra("image_uri"));
        shadowOf(editor).receiveResult(intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        assertFalse(editor.isFinishing());

        share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        share.findViewById(R.id.closeButton).performClick();
        // Close ends the share screen without deleting the saved file.
        assertTrue(share.isFinishing() && file.exists());
        assertNull(shadowOf(share).getResultIntent());
        // The share screen's code is passed with no data, and on that the editor finishes.
        shadowOf(editor).receiveResult(intent, shadowOf(share).getResultCode(), null);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /**
     * Before its package is installed, each of the three app buttons shows a missing-app toast and
     * starts nothing. After installation it opens a chooser aimed at that package with the file's
     * uri. The more-apps button shares to any app, with text naming this app's package.
     */
    @Test
    public void shareShowsPreviewAndSharesToInstalledAppsOnly() throws Exception {
        grantStorage();
        File file = saved("a.png", 1000);
        final ShareActivity share = shareFromAlbum(album(), file);
        // The preview loads asynchronously; a BitmapDrawable shows it has arrived.
        waitFor(() -> ((ImageView) share.findViewById(R.id.previewImage)).getDrawable() instanceof BitmapDrawable);

        int[] ids = {R.id.containerFacebook, R.id.containerWhatsup, R.id.containerInstagram};
        String[] packages = {"com.facebook.katana", "com.whatsapp", "com.instagram.android"};
        for (int i = 0; i < ids.length; i++) {
            share.findViewById(ids[i]).performClick();
            assertEquals(share.getString(R.string.app_not_installed), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(share).getNextStartedActivity());

            install(packages[i]);
            share.findViewById(ids[i]).performClick();
            // Peeked before chosen consumes it, so the same chooser intent can be answered later.
            Intent chooser = shadowOf(share).peekNextStartedActivity();
            Intent sent = chosen(share);
            assertEquals(packages[i], sent.getPackage());
            assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
            // The loading dialog stays up while the other app runs and goes when it returns.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            shadowOf(share).receiveResult(chooser, Activity.RESULT_OK, null);
            assertFalse(loading.isShowing());
        }
        share.findViewById(R.id.containerMoreApps).performClick();
        Intent sent = chosen(share);
        assertNull(sent.getPackage());
        assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("com.alnerel.tattoodesigns"));
    }

    @Test
    public void shareOfflineShowsNoNetworkDialogAndNoImageCloses() throws Exception {
        install("com.whatsapp");
        offline();
        Intent intent = new Intent(app, ShareActivity.class).putExtra("image_uri", saved("a.png", 1000).getPath());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The uninstalled targets also show this alert instead of the missing-app toast, so the
        // network is checked before the installed app.
        for (int id : new int[]{R.id.containerFacebook, R.id.containerWhatsup, R.id.containerInstagram, R.id.containerMoreApps}) {
            share.findViewById(id).performClick();
            assertTrue(alert().isShowing());
            assertEquals(share.getString(R.string.perm_not_granted), String.valueOf(shadowOf(alert()).getTitle()));
            assertEquals(share.getString(R.string.internet_msg), message());
            assertNull(shadowOf(share).getNextStartedActivity());
        }
        // With no image extra, the share screen closes at once.
        assertTrue(Robolectric.buildActivity(ShareActivity.class).setup().get().isFinishing());
    }

    /**
     * Back from a share screen opened by send leaves the album open. Delete removes the file and
     * returns RESULT_OK with "is_delete", and the album then finishes with RESULT_OK; a second
     * delete of the missing file changes nothing.
     */
    @Test
    public void shareDeleteRemovesFileAndAlbumFinishes() throws Exception {
        grantStorage();
        File file = saved("a.png", 1000);
        MyAlbumActivity album = album();
        ShareActivity share = shareFromAlbum(album, file);
        share.onBackPressed();
        // Fed with request code 666, as the album's own start would return it.
        album.onActivityResult(666, Activity.RESULT_CANCELED, shadowOf(share).getResultIntent());
        assertFalse(album.isFinishing());

        share = shareFromAlbum(album, file);
        share.findViewById(R.id.containerDelete).performClick();
        assertFalse(file.exists());
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
        assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("is_delete", false));
        album.onActivityResult(666, Activity.RESULT_OK, shadowOf(share).getResultIntent());
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());

        // The file is gone: delete does nothing and the screen stays.
        share = Robolectric.buildActivity(ShareActivity.class, share.getIntent()).setup().get();
        share.findViewById(R.id.containerDelete).performClick();
        assertFalse(share.isFinishing());
    }

    /**
     * Without storage permission, the album button only asks for it; once granted, the album lists
     * image files newest first, leaves out notes.txt and hides the empty text.
     */
    @Test
    public void homeAlbumButtonAsksStorageThenListsNewestFirst() throws Exception {
        File older = saved("old.png", 1000000);
        File newer = saved("new.jpg", 2000000);
        new File(folder, "notes.txt").createNewFile();
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.album_button).performClick();
        // Robolectric records the permission request as a started activity whose action ends in
        // REQUEST_PERMISSIONS; the album is not started yet.
        assertTrue(shadowOf(home).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
        assertNull(shadowOf(home).getNextStartedActivity());

        grantStorage();
        // Empty arrays are passed, so the album opens only because the screen rechecks the granted
        // permission.
        home.onRequestPermissionsResult(shadowOf(home).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertEquals(MyAlbumActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        MyAlbumActivity album = album();
        // 2,000,000 ms is later than 1,000,000 ms, so new.jpg comes first; both the .jpg and the
        // .png are listed, while the .txt is left out.
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), rows(album));
        assertEquals(View.GONE, album.findViewById(R.id.txt_no_share).getVisibility());
    }

    /**
     * Without storage permission the saved file is not listed; with permission but an emptied
     * folder, the empty text shows as well.
     */
    @Test
    public void albumShowsEmptyViewWithoutImagesOrAccess() throws Exception {
        saved("a.png", 1000);
        MyAlbumActivity album = album(); // no storage permission: the folder is not read
        assertEquals(View.VISIBLE, album.findViewById(R.id.txt_no_share).getVisibility());
        assertTrue(rows(album).isEmpty());

        grantStorage();
        new File(folder, "a.png").delete();
        assertEquals(View.VISIBLE, album().findViewById(R.id.txt_no_share).getVisibility());
    }

    /**
     * On the first row, the two app buttons show an install prompt until their package exists and
     * then share through a chooser; the first share button needs no installed package. Set-as
     * scans the file and sends the uri the scanner returns.
     */
    @Test
    @Config(shadows = ScannerShadow.class)
    public void albumRowSharesToAppsAndSetsAs() throws Exception {
        grantStorage();
        File file = saved("a.png", 1000);
        MyAlbumActivity album = album();
        clickRow(album, R.id.facebookShareImage);
        assertEquals(Uri.parse("file://" + file.getPath()), chosen(album).getParcelableExtra(Intent.EXTRA_STREAM));

        int[] ids = {R.id.shareForWhatsApp, R.id.shareForInstagram};
        String[] packages = {"com.whatsapp", "com.instagram.android"};
        for (int i = 0; i < ids.length; i++) {
            clickRow(album, ids[i]);
            // On the album, a missing app shows an alert prompt, where the share screen showed a
            // toast.
            assertEquals(album.getString(R.string.app_install_prompt), message());
            assertNull(shadowOf(album).getNextStartedActivity());
            install(packages[i]);
            clickRow(album, ids[i]);
            Intent sent = chosen(album);
            assertEquals(packages[i], sent.getPackage());
            assertEquals(Uri.fromFile(file), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        clickRow(album, R.id.setAsImage);
        Intent setAs = chosen(album);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // The content uri comes from ScannerShadow's callback, so set-as uses the scan result
        // rather than the file path.
        assertEquals(ScannerShadow.URI, setAs.getData());
        assertEquals("image/*", setAs.getType());
    }

    /** The media scanner answering at once with a content uri for the scanned file. */
    @Implements(MediaScannerConnection.class)
    public static class ScannerShadow {
        /**
         * A fixed uri, so the set-as intent's data can be compared exactly.
         */
        static final Uri URI = Uri.parse("content://media/external/images/media/7");

        @Implementation
        protected static void scanFile(Context c, String[] paths, String[] types, MediaScannerConnection.OnScanCompletedListener callback) {
            // Calls back at once on the caller's thread, with the first path only.
            if (callback != null) callback.onScanCompleted(paths[0], URI);
        }
    }

    /**
     * Offline, the first share button and set-as show the no-connection alert, start nothing and
     * never scan the file. After the file is deleted, send shows the storage message instead of
     * opening the share screen.
     */
    @Test
    public void albumRowChecksNetworkAndAccess() throws Exception {
        grantStorage();
        File file = saved("a.png", 1000);
        MyAlbumActivity album = album();
        offline();
        for (int id : new int[]{R.id.facebookShareImage, R.id.setAsImage}) {
            clickRow(album, id);
            assertEquals(album.getString(R.string.no_connection_title), String.valueOf(shadowOf(alert()).getTitle()));
            assertNull(shadowOf(album).getNextStartedActivity());
        }
        // This test runs with Robolectric's own scanner shadow, which records scanned paths.
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));

        file.delete(); // gone since the list was read
        // The row still lists the deleted file, so send must check the file itself before opening
        // the share screen.
        clickRow(album, R.id.iv_send);
        assertEquals(album.getString(R.string.acquire_storage_permission), message());
        assertNull(shadowOf(album).getNextStartedActivity());
    }

    /**
     * Delete asks for confirmation: cancel keeps the file, while confirm removes it, evicts it
     * from the image loader's memory and disk caches, and reloads the list.
     */
    @Test
    public void albumDeleteConfirmsRemovesEvictsAndReloads() throws Exception {
        grantStorage();
        File older = saved("old.png", 1000000);
        File newer = saved("new.png", 2000000);
        final MyAlbumActivity album = album();
        final ImageLoader loader = ImageLoader.getInstance();
        // The image loader keys on the plain path of the newest image, which is shown in the first
        // row.
        final String key = newer.getPath();
        // The row must have loaded the image into both caches before the delete, or the eviction
        // checks would prove nothing.
        waitFor(() -> cached(loader, key));
        assertNotNull(loader.getDiskCache().get(key));

        clickRow(album, R.id.deleteImage);
        AlertDialog dialog = alert();
        assertEquals(album.getString(R.string.msg_share_delete), message());
        // The negative button dismisses the dialog without deleting.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(newer.exists());

        clickRow(album, R.id.deleteImage);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newer.exists());
        assertFalse(cached(loader, key));
        assertNull(loader.getDiskCache().get(key));
        // The list reloads after the click has returned, so the row count is polled.
        waitFor(() -> rows(album).size() == 1);
        assertEquals(older.getPath(), rows(album).get(0));
    }

    /**
     * Download opens this app's market page when online and shows the network message when
     * offline.
     */
    @Test
    public void albumDownloadOpensStoreWhenOnline() throws Exception {
        MyAlbumActivity album = album();
        album.findViewById(R.id.iv_download).performClick();
        assertEquals("market://details?id=com.alnerel.tattoodesigns", shadowOf(album).getNextStartedActivity().getDataString());

        offline();
        album.findViewById(R.id.iv_download).performClick();
        assertEquals(album.getString(R.string.acquire_network_permission), message());
        assertNull(shadowOf(album).getNextStartedActivity());
    }
}
