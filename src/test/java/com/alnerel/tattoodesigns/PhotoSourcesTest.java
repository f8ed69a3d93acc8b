/*
 * Runs the photo flows of SplashActivity, MainActivity, CropActivity, EraserActivity and
 * BodyGalleryActivity under Robolectric with native graphics, so the PNGs written here decode to
 * real pixels. Each test starts one screen, taps a button and takes the started intent with next.
 * It then builds the started screen from that intent and feeds that screen's result back through
 * receiveResult, following the chain home or editor → picker or camera → crop or eraser → editor
 * step by step. Photos are generated PNGs whose pixel colours encode their coordinates, so crop
 * and eraser checks can compare exact pixels. The body-part test starts a local BackendServer,
 * which tearDown stops after each test.
 */
package com.alnerel.tattoodesigns;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerel.tattoodesigns.aa.AppUtils;
import com.alnerel.tattoodesigns.aa.RequestCodes;
import com.android.multitouch.MultiTouchListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import server.BackendServer;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera, gallery and body-part photos through crop (and eraser) into the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSourcesTest {

    /**
     * One application instance per test; permissions, files and connectivity are all changed on
     * it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after each test, including those that never start the server.
        BackendServer.stop();
    }

    private void grant() {
        // Both storage permissions are granted together; tests that skip this reach the permission
        // request or no-access branches.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void idle() {
        // Runs tasks posted to the main looper, such as starts or results posted by the screens,
        // so the checks that follow can see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Idling first lets a start posted from a click or a result be recorded before it is read.
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        // A null expected class accepts any target; it is used for implicit intents such as camera
        // capture and the gallery picker.
        if (expected != null) assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A w x h PNG, pixel (x, y) = rgb(x, y, 128). */
    private static void writePng(OutputStream out, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Opaque alpha, red from x, green from y and blue fixed at 128. With both sides under 256
        // every pixel differs, so pixel (0, 0) of a crop can be traced back to source pixel (100,
        // 50).
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) bitmap.setPixel(x, y, 0xff000080 | x << 16 | y << 8);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private File photoFile(String name) throws Exception {
        // The app's external files folder, which both the content provider uris and the file uris
        // below can reach.
        File file = new File(app.getExternalFilesDir(null), name);
        // Every photo made here is 200 wide and 100 high; the crop, gallery and eraser checks rely
        // on these sizes.
        writePng(new FileOutputStream(file), 200, 100);
        return file;
    }

    private static String message() {
        // Reads the newest alert, so it must be called right after the action that should show it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps Done on the started crop screen and returns its result to the caller. */
    private static void cropAndReturn(Activity caller, Intent cropIntent) {
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        // Done is tapped without any drag, so the crop keeps whatever selection the screen starts
        // with.
        crop.findViewById(R.id.crop_done).performClick();
        // Passes the crop's code and data back under the intent that started it, as the system
        // would when the crop screen returns.
        shadowOf(caller).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** Waits (at most 5 s) for the editor's photo to show a bitmap other than old. */
    private static Bitmap editorPhoto(MainActivity main, Bitmap old) throws InterruptedException {
        ImageView photo = main.findViewById(R.id.main_photo_btn);
        // 100 tries of 50 ms give the 5 s limit; idling on each try lets a background load post
        // its bitmap.
        for (int i = 0; i < 100; i++) {
            idle();
            Bitmap shown = photo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) photo.getDrawable()).getBitmap() : old;
            // Compared by identity, so a new bitmap counts even if its pixels equal old's; a null
            // old means any bitmap will do.
            if (shown != old) return shown;
            Thread.sleep(50);
        }
        throw new AssertionError("no photo shown");
    }

    private static SplashActivity home() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    private static MainActivity editor(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** One finger from (x0, y0) to (x1, y1). */
    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // Down, move and up share one timestamp and a single pointer, which is enough for touch
        // listeners that read only positions.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void cameraPhotoGoesThroughCropIntoEditor() throws Exception {
        grant();
        SplashActivity home = home();
        home.findViewById(R.id.camera_button).performClick();
        Intent capture = next(home, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alnerel.tattoodesigns.provider", output.getAuthority());
        writePng(app.getContentResolver().openOutputStream(output), 300, 200); // the camera app's part

        // Null data: the home screen must find the photo at the output uri it chose itself.
        shadowOf(home).receiveResult(capture, RESULT_OK, null);
        Intent cropIntent = next(home, CropActivity.class);
        // The crop screen gets the provider uri's path, not the uri, in the "image_uri" extra.
        assertEquals(output.getPath(), cropIntent.getStringExtra("image_uri"));
        cropAndReturn(home, cropIntent);
        // After a crop with no drag, the 300 x 200 camera photo reaches the editor at its full
        // height of 200.
        assertEquals(200, editorPhoto(editor(next(home, MainActivity.class)), null).getHeight());
    }

    /**
     * Without storage permission, the first tap asks for it and a second tap after no answer shows
     * the settings alert; only a granted permission leads to the camera.
     */
    @Test
    public void cameraAsksStorageThenOffersSettingsAndNeedsAPhotoFile() {
        SplashActivity home = home();
        View camera = home.findViewById(R.id.camera_button);
        camera.performClick();
        assertEquals(RequestCodes.PERMISSION_CAMERA, shadowOf(home).getLastRequestedPermission().requestCode);
        shadowOf(home).getNextStartedActivity(); // the system's permission request
        camera.performClick(); // refused before: now the settings alert
        assertEquals(home.getString(R.string.alert_permission_message), message());
        assertNull(shadowOf(home).getNextStartedActivity());

        grant();
        // Empty arrays are passed, so the camera opens only because the screen checks the
        // now-granted permission itself.
        home.onRequestPermissionsResult(RequestCodes.PERMISSION_CAMERA, new String[0], new int[0]);
        Intent capture = next(home, null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        shadowOf(home).receiveResult(capture, RESULT_OK, null); // no photo written
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.perm_fail_no_image), message());
        // A crop result missing one of its two paths is ignored.
        home.onActivityResult(393, RESULT_OK, new Intent().putExtra("crop_path", "/x.png"));
        assertNull(shadowOf(home).getNextStartedActivity());
        // No camera app: the progress dialog shown for the capture goes again.
        shadowOf(app).checkActivities(true);
        // With activity checks on, starting an intent that no activity resolves fails, as on a
        // device with no camera app.
        camera.performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Three picked uris are tried in turn, each with a fresh home screen: a provider uri for a
     * file that does not exist, a provider uri for the real file, and a plain file uri.
     */
    @Test
    public void galleryFromHomeResolvesContentAndFileUris() throws Exception {
        grant();
        File picked = photoFile("picked.png");
        Uri content = FileProvider.getUriForFile(app, "com.alnerel.tattoodesigns.provider", picked);
        Uri missing = FileProvider.getUriForFile(app, "com.alnerel.tattoodesigns.provider", new File(picked.getParent(), "gone.png"));
        for (Uri uri : new Uri[]{missing, content, Uri.fromFile(picked)}) {
            SplashActivity home = home();
            home.findViewById(R.id.body_parts_button).performClick(); // no meta_data: the picker
            Intent pick = next(home, null);
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(home).receiveResult(pick, RESULT_OK, new Intent().setData(uri));
            // The missing file must stop the flow with the no-image alert and no crop screen.
            if (uri == missing) {
                assertNull(shadowOf(home).getNextStartedActivity());
                assertEquals(home.getString(R.string.perm_fail_no_image), message());
                continue;
            }
            Intent cropIntent = next(home, CropActivity.class);
            // Decoding the "image_uri" value as a file proves both uri kinds were turned into a
            // real path to the 200-wide photo.
            assertEquals(200, BitmapFactory.decodeFile(cropIntent.getStringExtra("image_uri")).getWidth());
        }
    }

    /**
     * With body-part metadata saved and a network, the button opens BodyGalleryActivity instead of
     * the picker. The chosen part goes to the editor as both image path and crop path, and a
     * re-crop loads it over http.
     */
    @Test
    public void bodyPartFromBackendOpensInEditorWhenOnline() throws Exception {
        grant();
        // The image is served by the local BackendServer; start's return value becomes the port in
        // the URL.
        String arm = "http://127.0.0.1:" + BackendServer.start(0) + "/images/body_arm.png";
        // Stored as the "meta_data" string the home screen reads: one part whose image is the
        // served URL.
        AppUtils.putString(app, "meta_data", "{\"body_parts\":[{\"id\":\"1\",\"name\":\"Arm\",\"image\":\"" + arm + "\"}]}");
        SplashActivity home = home();
        home.findViewById(R.id.body_parts_button).performClick();
        Intent galleryIntent = next(home, BodyGalleryActivity.class);
        BodyGalleryActivity gallery = Robolectric.buildActivity(BodyGalleryActivity.class, galleryIntent).setup().get();
        // Lets the gallery's list bind its row before the first child is clicked.
        idle();
        ((ViewGroup) gallery.findViewById(R.id.picker_list)).getChildAt(0).performClick();
        Intent result = shadowOf(gallery).getResultIntent();
        // The result carries the URL itself, not a downloaded file.
        assertEquals(arm, result.getStringExtra("body_parts_path"));
        shadowOf(home).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), result);
        MainActivity main = editor(next(home, MainActivity.class)); // arm as image and crop path
        assertEquals(300, editorPhoto(main, null).getWidth());
        main.findViewById(R.id.main_crop_btn).performClick(); // re-crop loads the photo over http
        Intent cropIntent = next(main, CropActivity.class);
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        // The crop screen fetches the photo off the main thread; polling stops once the crop view
        // holds a bitmap, or after 5 s.
        for (int i = 0; i < 100 && ((CropView) crop.findViewById(R.id.crop_view)).getBitmap() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        crop.findViewById(R.id.crop_done).performClick();
        result = shadowOf(crop).getResultIntent();
        // The crop result keeps the URL as the image path, while the crop itself is written to a
        // local file.
        assertEquals(arm, result.getStringExtra("image_path"));
        assertEquals(500, BitmapFactory.decodeFile(result.getStringExtra("crop_path")).getHeight());

        // Offline the gallery picker is used instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the same button falls back to the system picker even though
        // meta_data is still stored.
        home.findViewById(R.id.body_parts_button).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, next(home, null).getAction());
    }

    /**
     * The editor's pick button uses the same picker as home. An unresolvable content uri shows
     * image_not_found, while a real file goes through crop and replaces the photo shown first.
     */
    @Test
    public void galleryFromEditorCropsIntoThePhoto() throws Exception {
        grant();
        MainActivity main = editor(new Intent());
        Bitmap first = editorPhoto(main, null);
        View pickButton = main.findViewById(R.id.main_pick_image_btn);
        pickButton.performClick();
        // No provider answers for this authority, so the uri cannot be opened.
        shadowOf(main).receiveResult(next(main, null), RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.image_not_found), message());

        pickButton.performClick();
        shadowOf(main).receiveResult(next(main, null), RESULT_OK, new Intent().setData(Uri.fromFile(photoFile("p.png"))));
        cropAndReturn(main, next(main, CropActivity.class));
        // Passing first makes the wait skip the default photo until the cropped 200-wide one is
        // shown.
        assertEquals(200, editorPhoto(main, first).getWidth());
    }

    @Test
    public void cropKeepsTheChosenPartAndBackReturnsNothing() throws Exception {
        File photo = photoFile("c.png");
        Intent intent = new Intent(app, CropActivity.class).putExtra("image_uri", photo.getPath());
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        View view = crop.findViewById(R.id.crop_view);
        // Assumes the crop view fits the 200 x 100 photo inside itself, keeping its aspect ratio,
        // and centres it; for a 400 x 400 view, scale is 2, left is 0 and top is 100.
        float scale = Math.min(view.getWidth() / 200f, view.getHeight() / 100f);
        float left = (view.getWidth() - 200 * scale) / 2, top = (view.getHeight() - 100 * scale) / 2;
        // Moving the top-left corner to image point (100, 50) leaves the bottom-right quarter, 100
        // x 50, whose first pixel is source pixel (100, 50).
        drag(view, left, top, left + 100 * scale, top + 50 * scale); // top-left corner to the middle
        crop.findViewById(R.id.crop_done).performClick();

        Intent result = shadowOf(crop).getResultIntent();
        assertEquals(photo.getPath(), result.getStringExtra("image_path"));
        String path = result.getStringExtra("crop_path");
        // The crop file is written under a folder whose path contains the app's package name.
        assertTrue(path, path.contains(app.getPackageName()));
        Bitmap part = BitmapFactory.decodeFile(path);
        assertEquals(100, part.getWidth());
        assertEquals(50, part.getHeight());
        assertEquals(BitmapFactory.decodeFile(photo.getPath()).getPixel(100, 50), part.getPixel(0, 0));

        // A fresh crop screen is built for the back-button case, since the first one is already
        // finishing.
        crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        crop.findViewById(R.id.crop_back).performClick();
        assertTrue(crop.isFinishing());
        assertNull(shadowOf(crop).getResultIntent());
        // No photo to crop: the screen closes at once.
        assertTrue(Robolectric.buildActivity(CropActivity.class).setup().get().isFinishing());
        // A path that does not exist is treated like a missing extra.
        intent.putExtra("image_uri", photo.getPath() + ".none");
        assertTrue(Robolectric.buildActivity(CropActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * The eraser receives the current crop path, and a touch at its view's centre must clear the
     * photo's middle pixel. The result replaces both the image path and the crop path, so the
     * editor and later crops use the erased file.
     */
    @Test
    public void eraserClearsTouchedPixelsAndTheEditorShowsThem() throws Exception {
        File photo = photoFile("e.png");
        MainActivity main = editor(new Intent().putExtra("image_path", photo.getPath()).putExtra("crop_path", photo.getPath()));
        Bitmap first = editorPhoto(main, null);
        main.findViewById(R.id.main_erase_btn).performClick();
        Intent eraseIntent = next(main, EraserActivity.class);
        assertEquals(photo.getPath(), eraseIntent.getStringExtra("image_uri"));

        EraserActivity eraser = Robolectric.buildActivity(EraserActivity.class, eraseIntent).setup().get();
        View view = eraser.findViewById(R.id.eraser_view);
        // A zero-length drag at the centre acts as a single touch on the middle of the displayed
        // photo, pixel (100, 50) of the 200 x 100 image.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f);
        eraser.findViewById(R.id.eraser_done).performClick();
        Intent result = shadowOf(eraser).getResultIntent();
        String erasePath = result.getStringExtra("erase_path");
        // The erased file becomes the image path as well as the erase path.
        assertEquals(erasePath, result.getStringExtra("image_path"));
        Bitmap erased = BitmapFactory.decodeFile(erasePath);
        // Shifting by >>> 24 keeps only the alpha byte: 0 where erased, 255 at an untouched
        // corner.
        assertEquals(0, erased.getPixel(100, 50) >>> 24);
        assertEquals(255, erased.getPixel(0, 0) >>> 24);

        shadowOf(main).receiveResult(eraseIntent, shadowOf(eraser).getResultCode(), result);
        assertEquals(0, editorPhoto(main, first).getPixel(100, 50) >>> 24);
        main.findViewById(R.id.main_crop_btn).performClick(); // a later crop starts from the erased file
        assertEquals(erasePath, next(main, CropActivity.class).getStringExtra("image_uri"));
    }

    /**
     * With no extras, the editor shows a 300 x 400 default photo and has no photo path, so crop
     * starts nothing; the toggles switch the photo's multitouch gestures off and on.
     */
    @Test
    public void editorShowsDefaultPhotoAndTogglesPhotoGestures() throws Exception {
        MainActivity main = editor(new Intent());
        Bitmap shown = editorPhoto(main, null);
        assertEquals(300, shown.getWidth());
        assertEquals(400, shown.getHeight());
        main.findViewById(R.id.main_crop_btn).performClick(); // no photo path yet: nothing
        assertNull(shadowOf(main).getNextStartedActivity());

        ImageView photoView = main.findViewById(R.id.main_photo_btn);
        // The photo's touch listener is the MultiTouchListener whose flags the toggle buttons
        // change.
        MultiTouchListener gestures = (MultiTouchListener) shadowOf(photoView).getOnTouchListener();
        main.findViewById(R.id.main_brush_scale_toggle_button).performClick();
        main.findViewById(R.id.main_brush_rotate_toggle_button).performClick();
        assertFalse(gestures.isScaleEnabled());
        assertFalse(gestures.isRotateEnabled());
        View move = main.findViewById(R.id.main_brush_move_toggle_button);
        // The first tap turns moving off, so a 50 px drag leaves the translation at 0; the second
        // tap turns it back on, and the same drag moves the photo 50 px.
        move.performClick();
        drag(photoView, 10, 10, 60, 10);
        assertEquals(0f, photoView.getTranslationX(), 0.01f);
        move.performClick();
        drag(photoView, 10, 10, 60, 10);
        assertEquals(50f, photoView.getTranslationX(), 0.01f);
    }
}
