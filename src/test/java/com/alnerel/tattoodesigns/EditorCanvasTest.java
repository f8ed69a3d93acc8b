/*
 * Drives MainActivity, under Robolectric with native graphics, through its whole-canvas tools: the
 * brush with undo and redo, every filter, frames, background and frame colour, resizing, saving
 * and leaving. Each test starts from editor(), which writes a 48x48 PNG holding a square of SQ on
 * BG, opens the editor on it and waits for the asynchronous load. Results are checked by pixels,
 * by drawing views into fresh bitmaps and sampling points whose expected colours follow from BG
 * and SQ. Picker and share screens never run on their own: the intent the editor started is read
 * from its shadow, and where needed the picker is built from it and its result handed back with
 * receiveResult.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnerel.tattoodesigns.aa.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.graphics.Color.*;
import static com.alnerel.tattoodesigns.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's canvas jobs (brush, filters, frames, background, resize, save, exit). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorCanvasTest {

    /**
     * Filter expectations are worked out from these two colours; for example lum(BG) = 199 and
     * lum(SQ) = 62, and Invert must give 255 minus each channel.
     */
    static final int BG = rgb(230, 200, 120), SQ = rgb(30, 60, 160); // photo: square SQ on BG

    /**
     * Runs every task already due on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /**
     * Each of at most 200 rounds moves the main looper clock 50 ms and also sleeps 50 ms of real
     * time, so work on background threads can finish and post back. That gives about 10 s in all
     * before the final assertTrue fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The editor opened on a 48x48 photo file (the square SQ at 16..31 on BG), once it shows. */
    private static MainActivity editor() throws Exception {
        // Builds the photo in memory, then writes it as a lossless PNG so every pixel decodes back
        // exactly.
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(BG);
        // Both loops stop before 32, so the square fills columns and rows 16 to 31, a 16x16 block
        // centred in the 48x48 image.
        for (int y = 16; y < 32; y++) for (int x = 16; x < 32; x++) b.setPixel(x, y, SQ);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same file is passed both as the image and as the crop, so the editor is handed
        // nothing it has to make on its own.
        Intent intent = new Intent().putExtra("image_path", file.getPath()).putExtra("crop_path", file.getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup() returns before the photo decodes, so this polls until the photo view holds a
        // BitmapDrawable.
        waitFor(() -> photo(main) != null);
        return main;
    }

    private static Bitmap photo(Activity main) {
        ImageView v = main.findViewById(main_photo_btn);
        // Gives null while the view has no drawable or holds another kind, which is the condition
        // waitFor polls on.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    private static Bitmap draw(View v) {
        // The bitmap takes the view's laid-out size, so pixel coordinates are local to the view,
        // and draw() includes its children and foreground.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Scrolls the horizontal list until the row with this tag is shown, and clicks it. */
    private static void clickRow(RecyclerView list, String tag) {
        // Only rows that are laid out exist as children, so the search starts from the front and
        // moves on half a list width at a time, up to 40 steps. It idles before each look so the
        // RecyclerView can bind rows, matches by tag, and throws AssertionError if the tag never
        // shows.
        list.scrollTo(0, 0);
        for (int i = 0; i < 40; i++) {
            idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                if (tag.equals(list.getChildAt(c).getTag())) {
                    list.getChildAt(c).performClick();
                    return;
                }
            }
            list.scrollBy(list.getWidth() / 2, 0);
        }
        throw new AssertionError("no row " + tag);
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time and event time are equal and the coordinates are local to v, because the event
        // goes straight to that view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void brushDrawsStrokesWithUndoRedoUntilDone() throws Exception {
        MainActivity main = editor();
        click(main, main_brush_btn);
        View panel = main.findViewById(main_brush_recycler_layout), options = main.findViewById(main_brush_options_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, options.getVisibility());
        RecyclerView list = main.findViewById(main_brush_recycler_view);
        // The brush list must offer 25 entries.
        assertEquals(25, list.getAdapter().getItemCount());
        // The expected stroke colour is the centre pixel of the brush icon asset.
        int ink = BitmapFactory.decodeStream(main.getAssets().open("MagicBrushThumb/icon_brush3.png")).getPixel(32, 32);
        clickRow(list, "assets://MagicBrushThumb/icon_brush3.png");
        // Polls the row at child index 2 until its bitmap has the same centre colour, so the brush
        // is loaded before any stroke starts.
        ImageView thumb = (ImageView) list.getChildAt(2);
        waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable // the thumbnail shows the brush
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(32, 32) == ink);
        // Moves the looper clock 600 ms so delayed main-thread work can run before the first
        // touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        FrameLayout canvas = main.findViewById(main_cover_layout);
        View brush = main.findViewById(main_brush_view);
        // The first stroke runs along the middle row; low is 60 px below it, used for a second
        // stroke that must not cross the first.
        int y = canvas.getHeight() / 2, low = y + 60;
        touch(canvas, MotionEvent.ACTION_DOWN, 40, y);
        touch(canvas, MotionEvent.ACTION_MOVE, 200, y);
        touch(canvas, MotionEvent.ACTION_UP, 200, y);
        // x = 120 lies halfway between the stroke's ends at 40 and 200, so it must carry the ink.
        assertEquals(ink, draw(brush).getPixel(120, y));

        int undo = main_brush_option_undo_btn, redo = main_brush_option_redo_btn;
        click(main, undo);
        // An undone stroke leaves the brush view fully transparent there (alpha 0), not painted
        // over.
        assertEquals(0, alpha(draw(brush).getPixel(120, y)));
        // Extra undo and redo presses with nothing left to act on must not change the strokes, as
        // the following checks show.
        click(main, undo); // nothing more to undo
        click(main, redo);
        assertEquals(ink, draw(brush).getPixel(120, y));
        click(main, redo); // nothing more to redo
        click(main, undo);
        assertEquals(0, alpha(draw(brush).getPixel(120, y)));
        touch(canvas, MotionEvent.ACTION_DOWN, 40, low); // a new stroke drops the undone one
        touch(canvas, MotionEvent.ACTION_UP, 40, low);
        // Redo now does nothing: the undone stroke at y stays gone while the new dot at (40, low)
        // is drawn.
        click(main, redo);
        assertEquals(0, alpha(draw(brush).getPixel(120, y)));
        assertEquals(ink, draw(brush).getPixel(40, low));

        click(main, main_brush_option_done_btn);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.GONE, options.getVisibility());
        // After Done the panels are hidden and touches on the canvas leave the brush view
        // untouched.
        touch(canvas, MotionEvent.ACTION_DOWN, 250, low); // no more drawing
        touch(canvas, MotionEvent.ACTION_UP, 250, low);
        assertEquals(0, alpha(draw(brush).getPixel(250, low)));
    }

    private static int lum(int c) {
        // Integer luma with weights 0.299, 0.587 and 0.114 scaled by 1000; for BG (230, 200, 120):
        // (68770 + 117400 + 13680) / 1000 = 199.
        return (299 * red(c) + 587 * green(c) + 114 * blue(c)) / 1000;
    }

    /** Each row of filters.json, chosen from the menu, shows the photo changed as its name says. */
    @Test
    public void filtersMenuShowsEachFilterByName() throws Exception {
        MainActivity main = editor();
        Bitmap original = photo(main);
        click(main, main_filters_btn);
        assertEquals(View.VISIBLE, main.findViewById(main_menu_layout).getVisibility());
        RecyclerView list = main.findViewById(main_menu_recycler_view);
        String[] names = {"Original", "Gray", "Relief", "Blur", "Oil", "Neon", "Pixelate", "TV", "Invert", "Block",
                "Old", "Sharpen", "Light", "Lomo", "HDR", "Gaussian Blur", "Soft Glow", "Sketch", "Motion Blur", "Gotham"};
        // The list's item count must equal the 20 names, so a filter added or removed breaks this
        // test.
        assertEquals(names.length, list.getAdapter().getItemCount());
        for (int i = 1; i <= names.length; i++) {
            // i runs from 1 to 20 and i % 20 goes 1, 2, ... 19, then 0, so every filter is applied
            // on top of the one before and Original comes last.
            String name = names[i % names.length]; // Original last: it restores the photo
            Bitmap before = photo(main);
            clickRow(list, name);
            // Each filter puts a new bitmap object into the view, so a changed reference means the
            // result has arrived.
            waitFor(() -> photo(main) != before);
            Bitmap f = photo(main);
            // Sample points: (2,2) deep in the background, (24,24) in the middle of the square,
            // and (15,24) and (16,24) on either side of the square's left edge.
            int bg = f.getPixel(2, 2), sq = f.getPixel(24, 24), out = f.getPixel(15, 24), in = f.getPixel(16, 24);
            boolean ok;
            switch (name) {
                // Original must bring back the very bitmap object first loaded, not a copy of it.
                case "Original": ok = f == original; break;
                // Gray expects each pixel to be its own luma, e.g. BG gives rgb(199, 199, 199) and
                // SQ gives rgb(62, 62, 62).
                case "Gray": ok = bg == rgb(lum(BG), lum(BG), lum(BG)) && sq == rgb(lum(SQ), lum(SQ), lum(SQ)); break;
                // Relief turns flat areas into mid grey on both sides of the edge, and only the
                // edge differs.
                case "Relief": ok = bg == rgb(128, 128, 128) && sq == bg && in != bg; break;
                // Blurs leave flat areas alone but mix across the edge: the outside pixel darkens
                // below BG and the inside one lightens above SQ.
                case "Blur": case "Gaussian Blur": ok = bg == BG && sq == SQ && lum(out) < lum(BG) && lum(in) > lum(SQ); break;
                case "Oil": ok = bg == BG && sq == SQ && f.getPixel(16, 16) == BG; break; // corners rounded off
                case "Neon": ok = bg == BLACK && sq == BLACK
                        && red(in) > blue(in) && blue(in) > green(in); break;
                // (9,17) and (17,9) must match, as must (9,9) and (17,17), so pixels fall into
                // shared blocks; the block at (17,17) straddles the square's corner and averages
                // to a luma between 62 and 199.
                case "Pixelate": ok = f.getPixel(9, 17) == f.getPixel(17, 9) && f.getPixel(9, 9) == f.getPixel(17, 17)
                        && lum(f.getPixel(17, 17)) > lum(SQ) && lum(f.getPixel(17, 17)) < lum(BG); break;
                // Row 2 must be more than 40 luma darker than row 0, which marks alternating dark
                // lines.
                case "TV": ok = lum(f.getPixel(2, 2)) < lum(f.getPixel(2, 0)) - 40; break; // scan lines
                // 255 minus BG (230, 200, 120) is (25, 55, 135), and 255 minus SQ (30, 60, 160) is
                // (225, 195, 95).
                case "Invert": ok = bg == rgb(25, 55, 135) && sq == rgb(225, 195, 95); break;
                case "Block": ok = bg == WHITE && sq == BLACK; break;
                case "Old": ok = red(sq) > green(sq) && green(sq) > blue(sq); break;
                // Sharpen is the reverse of blur at the edge: the outside pixel brightens above BG
                // and the inside one darkens below SQ.
                case "Sharpen": ok = bg == BG && sq == SQ && lum(out) > lum(BG) && lum(in) < lum(SQ); break;
                case "HDR": ok = bg == BG && lum(out) > lum(BG) && lum(in) < lum(SQ); break;
                case "Light": ok = lum(sq) > lum(SQ) + 100 && bg == BG; break;
                // The corner must fall below 199 * 2 / 3 = 132 in luma, while the red of (24,4),
                // near the top middle, must rise above BG's 230.
                case "Lomo": ok = lum(f.getPixel(0, 0)) < lum(BG) * 2 / 3 && red(f.getPixel(24, 4)) > red(BG); break;
                case "Soft Glow": ok = lum(sq) > lum(SQ) + 20 && lum(bg) > lum(BG); break;
                // The edge pixel must be a grey (r = g = b, the same as its own luma) darker than
                // 200 on a white background.
                case "Sketch": ok = bg == WHITE && lum(in) < 200 && in == rgb(lum(in), lum(in), lum(in)); break;
                // Two pixels left of the square (x = 14) stay BG, while two right of its last
                // column (x = 33) fall more than 20 below BG's luma, so the smear runs one way
                // only.
                case "Motion Blur": ok = f.getPixel(14, 24) == BG && lum(f.getPixel(33, 24)) < lum(BG) - 20; break;
                // BG has blue minus red of 120 - 230 = -110, so the result must exceed -80.
                case "Gotham": ok = blue(bg) - red(bg) > blue(BG) - red(BG) + 30; break;
                default: ok = false;
            }
            assertTrue(name, ok);
        }
        click(main, main_filters_btn); // Filters again closes the list
        assertEquals(View.GONE, main.findViewById(main_menu_layout).getVisibility());
    }

    /** The result the picker screen started by this click gives when its first row is tapped. */
    private static Intent pick(MainActivity main, int button, Class<?> screen, int request) {
        click(main, button);
        idle();
        // Checks both the screen's class and its request code before running it.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        Activity picker = Robolectric.buildActivity(screen.asSubclass(Activity.class), started.intent).setup().get();
        idle();
        ((RecyclerView) picker.findViewById(picker_list)).getChildAt(0).performClick();
        // Hands the picker's result code and data back to the editor under the original request.
        shadowOf(main).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return started.intent;
    }

    @Test
    public void framesBackgroundAndFrameColourPaintTheCanvas() throws Exception {
        MainActivity main = editor();
        FrameLayout canvas = main.findViewById(main_cover_layout);
        // Request code 312 is the frames picker; its first frame becomes the canvas foreground.
        pick(main, main_frames_btn, BorderActivity.class, 312);
        waitFor(() -> canvas.getForeground() instanceof BitmapDrawable);
        Bitmap border = ((BitmapDrawable) canvas.getForeground()).getBitmap();
        // Samples one tenth of the way across at mid height, which must be opaque frame.
        int ring = border.getPixel(border.getWidth() / 10, border.getHeight() / 2); // the ring's left side
        assertEquals(255, alpha(ring));
        // The drawn canvas shows the same colour at the same relative point, so the frame is
        // scaled to the canvas.
        assertEquals(ring, draw(canvas).getPixel(canvas.getWidth() / 10, canvas.getHeight() / 2));

        // the background screen is given the photo and offers it first; its first row is that photo
        Intent asked = pick(main, main_background_btn, BackgroundActivity.class, 313);
        assertNotNull(asked.getStringExtra("image_path"));
        ImageView back = main.findViewById(main_background_img_view);
        waitFor(() -> back.getDrawable() instanceof BitmapDrawable);
        // A 48 px wide background means the chosen row was the editor's own photo.
        assertEquals(48, ((BitmapDrawable) back.getDrawable()).getBitmap().getWidth());

        click(main, main_frame_color_btn);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK without touching the picker keeps its starting colour.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Bitmap solid = ((BitmapDrawable) back.getDrawable()).getBitmap();
        int colour = solid.getPixel(0, 0);
        // Equal corners at (0,0) and (99,99) show a solid fill at least 100 px across.
        assertEquals(colour, solid.getPixel(99, 99));
        int want = 0x80FFA86F, a = 0x80; // the picker's start colour, kept; over the white canvas
        // Shifts of 0, 8, 16 and 24 compare blue, green, red and alpha in turn, each within 2.
        for (int sh = 0; sh < 32; sh += 8) assertEquals(want >>> sh & 255, colour >>> sh & 255, 2);
        // it shows beside the (square) photo, inside the frame
        int x = canvas.getWidth() > canvas.getHeight() ? 2 : canvas.getWidth() / 2, y = x == 2 ? canvas.getHeight() / 2 : 2;
        int shown = draw(canvas).getPixel(x, y);
        for (int sh = 0; sh < 24; sh += 8)
            assertEquals(((want >>> sh & 255) * a + 255 * (255 - a)) / 255, shown >>> sh & 255, 3);
    }

    @Test
    public void resizeListsTenSizesNamedForWhatTheyDo() throws Exception {
        MainActivity main = editor();
        FrameLayout canvas = main.findViewById(main_cover_layout);
        // The starting size is captured once, and every choice below is checked against it, so
        // each choice sizes from the original rather than from the last resize.
        int w = canvas.getWidth(), h = canvas.getHeight();
        assertTrue(w > 0 && h > 0);
        for (int which = 0; which < 10; which++) {
            click(main, main_layout_btn);
            ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
            assertEquals(10, items.getAdapter().getCount());
            String label = items.getAdapter().getItem(which).toString();
            // Clicks the entry by position with no row view.
            items.performItemClick(null, which, which);
            idle();
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) canvas.getLayoutParams();
            if (which < 2) { // "Original", then "Square"
                assertEquals(which == 0 ? "Original" : "Square", label);
                assertEquals(w + "x" + (which == 0 ? h : w), lp.width + "x" + lp.height);
            } else { // "Height a/b" or "Width a/b": that side becomes a/b of its length
                // Splitting on space or slash turns "Height 3/4" into ["Height", "3", "4"], giving
                // share 0.75 and an expected height of (int) (h * 0.75) with the width left at w.
                String[] side = label.split("[ /]");
                float share = Float.parseFloat(side[1]) / Float.parseFloat(side[2]);
                String want = side[0].equals("Height") ? w + "x" + (int) (h * share) : (int) (w * share) + "x" + h;
                assertEquals(label, want, lp.width + "x" + lp.height);
            }
        }
    }

    private static IntentForResult shareOpened(MainActivity main) throws Exception {
        // The share screen opens only after the save finishes, so this polls for it before taking
        // it.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        IntentForResult share = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(666, share.requestCode);
        return share;
    }

    @Test
    public void saveWritesTheCanvasAsPngAndOpensShare() throws Exception {
        MainActivity main = editor();
        FrameLayout canvas = main.findViewById(main_cover_layout);
        click(main, main_save_btn);
        // The share intent carries the written file's path under "image_uri".
        File saved = new File(shareOpened(main).intent.getStringExtra("image_uri"));
        assertEquals(AppUtils.getSavePath(main, false), saved.getParent());
        assertTrue(saved.getName().endsWith(".png"));
        // The decoded PNG must match a fresh drawing of the canvas pixel for pixel.
        assertTrue(BitmapFactory.decodeFile(saved.getPath()).sameAs(draw(canvas)));

        main.onBackPressed(); // saved: no edits left, so Back just closes
        assertTrue(main.isFinishing());
        // Closing without a result leaves the result code at RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main).getResultCode());
    }

    @Test
    public void backWithUnsavedEditsAsksToSaveOrLeave() throws Exception {
        MainActivity main = editor(); // a loaded photo counts as an edit
        main.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The positive button saves and then opens share, and the editor stays open.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // save goes on to share
        idle();
        assertTrue(new File(shareOpened(main).intent.getStringExtra("image_uri")).isFile());
        assertFalse(main.isFinishing());

        click(main, main_filters_btn); // a new edit
        Bitmap before = photo(main);
        clickRow(main.findViewById(main_menu_recycler_view), "Invert");
        waitFor(() -> photo(main) != before);
        // Back is taken in steps: an open filters menu is closed first, and the editor stays.
        main.onBackPressed(); // first closes the filters menu
        assertEquals(View.GONE, main.findViewById(main_menu_layout).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The negative button leaves without saving, and the editor finishes.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // leave
        idle();
        assertTrue(main.isFinishing());
    }
}
