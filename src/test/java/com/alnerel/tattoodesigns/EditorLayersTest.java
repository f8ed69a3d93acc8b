/*
 * Covers MainActivity's layers: tattoos and stickers added from picker screens, text layers
 * written on the keyboard screen, the snap caption, touch selection with its move, scale and
 * rotate gestures, and the tools of the selection panel. setUp starts a fresh editor with no photo
 * before each test. Child screens are built from the intent the editor started, used, and have
 * their result fed back through returnResult. Touches go to the editor's whole window through
 * touch(), so the view under a finger receives them the way it would on a device. Colour dialogs
 * are answered by chooseRed, which hands back the colour the dialog began with.
 */
package com.alnerel.tattoodesigns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.alnerel.tattoodesigns.colorpicker.ColorWheelView;
import com.alnerel.tattoodesigns.layers.StickerLayerView;
import com.alnerel.tattoodesigns.layers.TextLayerView;
import com.android.snapTextView.SnapTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's layers (tattoos, stickers, text, snap text) and their selection tools. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorLayersTest {

    /**
     * RED is the opaque colour chooseRed settles on; PANEL is the selection panel that several
     * checks show or hide.
     */
    private static final int RED = 0xFFFF0000, PANEL = R.id.main_selection_options_panel;
    private MainActivity main;
    private FrameLayout layers;
    /**
     * Screen density, used to turn dp text sizes into pixels, e.g. 20 dp is 20 * dip px.
     */
    private float dip;

    @Before
    public void setUp() {
        // No extras are given, so the editor opens without a photo and its layer container starts
        // empty.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        layers = main.findViewById(R.id.main_photo_layout);
        dip = main.getResources().getDisplayMetrics().density;
        idle();
    }

    @Test
    public void tattooAndStickerPickersAddCentredLayers() throws Exception {
        // The first entry of each picker comes back as an asset uri, under a key of its own for
        // each picker.
        assertEquals("assets://tattoos/tattoo_1.png", pick(R.id.main_tattoo_btn, TattoosActivity.class, 316, "tattoos_path"));
        waitFor(() -> layers.getChildCount() == 1);
        assertEquals("assets://stickers/sticker_1.png", pick(R.id.main_sticker_btn, StickerActivity.class, 311, "sticker_path"));
        waitFor(() -> layers.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            StickerLayerView layer = (StickerLayerView) layers.getChildAt(i);
            assertEquals(Gravity.CENTER, ((FrameLayout.LayoutParams) layer.getLayoutParams()).gravity);
            // Both first entries load 160 px wide.
            assertEquals(160, layer.getDrawable().getIntrinsicWidth());
            // Left plus right equal to the parent's width (within 1 px) means the layer is centred
            // horizontally: a 160 px layer in a 400 px parent sits at 120..280, and 120 + 280 =
            // 400.
            assertEquals(layers.getWidth(), layer.getLeft() + layer.getRight(), 1);
            assertEquals(layers.getHeight(), layer.getTop() + layer.getBottom(), 1);
        }
    }

    @Test
    public void textButtonVerseButtonAndEditMakeAndChangeTextLayers() throws Exception {
        type(click(R.id.main_text_shayari_btn, CustomKeyboardActivity.class, 444), "Hello", main);
        waitFor(() -> layers.getChildCount() == 1);
        TextLayerView text = (TextLayerView) layers.getChildAt(0);
        assertEquals("Hello", text.getText().toString());
        // New text layers start at 20 dp in the default colour and the font manager's own default
        // Typeface object.
        assertEquals(20 * dip, text.getTextSize(), 0.01f);
        assertEquals(main.getColor(R.color.text_layer_default), text.getCurrentTextColor());
        assertSame(main.fontManager.getTypeface(main.fontManager.getDefaultFont()), text.getTypeface());

        // the verse picker's "custom" entry: the keyboard answers the picker, the picker the editor
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("meta_data", "{}").commit();
        Intent verses = click(R.id.main_shayari_btn, ShayariTypeDialogActivity.class, 319);
        Activity picker = Robolectric.buildActivity(ShayariTypeDialogActivity.class, verses).setup().get();
        idle();
        ViewGroup list = picker.findViewById(R.id.recycler_view);
        // The last row of the verse picker is the entry that starts the keyboard.
        list.getChildAt(list.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult keyboard = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(318, keyboard.requestCode);
        // The keyboard's result goes to the picker, which finishes and forwards the text; only
        // then is the picker's result given to the editor.
        type(keyboard.intent, "Roses are red", picker);
        returnResult(picker, main, verses);
        waitFor(() -> layers.getChildCount() == 2);
        TextLayerView verse = (TextLayerView) layers.getChildAt(1);
        assertEquals("Roses are red", verse.getText().toString());

        // editing the selected (top) layer hands its text to the keyboard and replaces it
        drag(verse, 0, 0);
        Intent edit = click(R.id.main_text_selection_edit_text_btn, CustomKeyboardActivity.class, 318);
        assertEquals("Roses are red", edit.getStringExtra("editor_text_arg"));
        type(edit, "Violets", main);
        // Only the selected layer takes the new text; the first layer keeps its own.
        assertEquals("Violets", verse.getText().toString());
        assertEquals("Hello", text.getText().toString());
    }

    @Test
    public void snapTextShowsHidesAndTakesItsTools() throws Exception {
        SnapTextView snap = main.findViewById(R.id.main_snap_text_view);
        // The caption starts invisible, and its keyboard request (555) is sent an empty text.
        assertEquals(View.INVISIBLE, snap.getVisibility());
        Intent edit = click(R.id.main_edit_text_btn, CustomKeyboardActivity.class, 555);
        assertEquals("", edit.getStringExtra("editor_text_arg"));
        type(edit, "Caption", main);
        assertEquals(View.VISIBLE, snap.getVisibility());
        assertEquals("Caption", snap.getSnapText());
        // Giving the caption text shows it together with the selection panel and the text tools.
        assertShown(View.VISIBLE, PANEL, R.id.main_text_options_layout);

        press(R.id.main_text_selection_increase_size_btn);
        // One press takes the caption to 22 dp.
        assertEquals(22 * dip, snap.getSnapTextSize(), 0.01f);
        press(R.id.main_text_selection_text_color_btn);
        chooseRed();
        assertEquals(RED, snap.getSnapTextColor());
        press(R.id.main_text_selection_front_btn);   // its background colour
        // This dialog starts from 0x99000000, the caption's background colour before the change.
        assertEquals(0x99000000, chooseRed());
        assertEquals(RED, snap.getSnapTextBackgroundColor());

        edit = click(R.id.main_text_selection_edit_text_btn, CustomKeyboardActivity.class, 555);
        assertEquals("Caption", edit.getStringExtra("editor_text_arg"));
        // Emptying the text hides the caption and closes the panel.
        type(edit, "", main);
        assertEquals(View.INVISIBLE, snap.getVisibility());
        assertShown(View.GONE, PANEL);

        // delete clears and hides the caption after asking
        type(click(R.id.main_edit_text_btn, CustomKeyboardActivity.class, 555), "Again", main);
        // The clear prompt must carry clear_text_message, and only the positive answer empties and
        // hides the caption.
        answerDelete(R.string.clear_text_message, DialogInterface.BUTTON_POSITIVE);
        assertEquals("", snap.getSnapText());
        assertEquals(View.INVISIBLE, snap.getVisibility());
    }

    @Test
    public void touchSelectsALayerAndTogglesDecideWhatGesturesDo() throws Exception {
        StickerLayerView layer = addSticker();
        drag(layer, 0, 0);
        // Selecting a sticker shows the sticker tools, never the text tools, and all three gesture
        // toggles start on.
        assertShown(View.VISIBLE, PANEL, R.id.main_sticker_options_layout);
        assertShown(View.GONE, R.id.main_text_options_layout);
        assertToggles(true);

        // A 30 px drag moves the layer's translationX by 30.
        drag(layer, 30, 10);
        assertEquals(30f, layer.getTranslationX(), 0.5f);
        // The fingers start 40 px apart (at -20 and +20) and end 80 px apart, so the scale
        // doubles.
        twoFingers(layer, 20, 0, 40, 0);   // pinch out to twice the span
        assertEquals(2f, layer.getScaleX(), 0.01f);
        // The line between the fingers turns from horizontal to vertical at the same 40 px span,
        // so rotation goes to 90 and the scale stays 2.
        twoFingers(layer, 20, 0, 0, 20);   // a quarter turn
        assertEquals(90f, layer.getRotation(), 0.5f);

        press(R.id.main_move_btn);
        press(R.id.main_scale_btn);
        press(R.id.main_rotate_btn);
        assertToggles(false);
        // With all three toggles off, the same gestures must leave translation, scale and rotation
        // unchanged.
        drag(layer, 50, 50);
        twoFingers(layer, 20, 0, 0, 40);
        assertEquals(30f, layer.getTranslationX(), 0.5f);
        assertEquals(2f, layer.getScaleX(), 0.01f);
        assertEquals(90f, layer.getRotation(), 0.5f);

        // another layer shows its own flags; coming back shows this layer's again
        StickerLayerView other = addSticker();
        // Moves the new layer 200 px left, off the first layer's centre, so a touch there reaches
        // the first layer again.
        drag(other, -200, 0);
        assertToggles(true);
        drag(layer, 0, 0);
        assertToggles(false);
    }

    @Test
    public void selectionToolsRaiseHideFadeCloseAndDeleteAfterAsking() throws Exception {
        StickerLayerView bottom = addSticker();
        StickerLayerView top = addSticker();
        // The top sticker, 160 px wide, moved 100 px right, covers centre + 20 to centre + 180, so
        // the bottom one's centre is uncovered for the next touch.
        drag(top, 100, 0);
        drag(bottom, 0, 0);
        press(R.id.main_sticker_selection_front_btn);
        // Bring-to-front moves the bottom layer to the last index, where it is drawn on top.
        assertSame(bottom, layers.getChildAt(1));

        ImageView eye = main.findViewById(R.id.main_visibility_btn);
        eye.performClick();
        assertShown(View.GONE, R.id.main_sticker_options_layout);
        assertIcon(eye, R.drawable.ic_layer_hidden);
        // (80, 80) is the centre of the 160 px sticker, and a hidden layer leaves it transparent.
        assertEquals(0, Color.alpha(render(bottom).getPixel(80, 80)));
        eye.performClick();
        assertIcon(eye, R.drawable.ic_layer_visible);

        // the opacity bar works on the 0..255 scale and follows the selected layer
        SeekBar bar = main.findViewById(R.id.main_sticker_alpha_seekbar);
        // One D-pad left key step lowers the opacity bar from its full 255.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        int faded = bar.getProgress();
        assertTrue(faded < 255);
        // The layer's alpha is progress / 255.
        assertEquals(faded / 255f, bottom.getAlpha(), 0.001f);
        drag(top, 0, 0);
        // The bar shows the opacity of whichever layer is selected: 255 for the untouched top
        // layer, and the lowered value again for the bottom one.
        assertEquals(255, bar.getProgress());
        drag(bottom, 0, 0);
        assertEquals(faded, bar.getProgress());

        press(R.id.main_close_btn);
        assertShown(View.GONE, PANEL);

        drag(bottom, 0, 0);
        // The negative answer keeps both layers; the positive one removes the selected layer and
        // closes the panel.
        answerDelete(R.string.delete_layer_message, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, layers.getChildCount());
        answerDelete(R.string.delete_layer_message, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, layers.getChildCount());
        assertSame(top, layers.getChildAt(0));
        assertShown(View.GONE, PANEL);
    }

    @Test
    public void textToolsSizeTextureColourAndFont() throws Exception {
        type(click(R.id.main_text_shayari_btn, CustomKeyboardActivity.class, 444), "Hi", main);
        waitFor(() -> layers.getChildCount() == 1);
        TextLayerView text = (TextLayerView) layers.getChildAt(0);
        drag(text, 0, 0);
        assertShown(View.VISIBLE, R.id.main_text_options_layout);
        View bigger = main.findViewById(R.id.main_text_selection_increase_size_btn);
        View smaller = main.findViewById(R.id.main_text_selection_decrease_size_btn);
        bigger.performClick();
        assertEquals(22 * dip, text.getTextSize(), 0.01f);
        // Ten presses down end at 8 dp and sixty up at 100 dp, so the size is held within 8..100
        // dp.
        for (int i = 0; i < 10; i++) {
            smaller.performClick();
        }
        assertEquals(8 * dip, text.getTextSize(), 0.01f);
        for (int i = 0; i < 60; i++) {
            bigger.performClick();
        }
        assertEquals(100 * dip, text.getTextSize(), 0.01f);
        idle();

        pick(R.id.main_text_selection_texture_btn, TextureActivity.class, 317, "texture_path");
        // The texture loads off the main thread; a shader on the paint means it has been applied.
        waitFor(() -> text.getPaint().getShader() != null);
        assertTrue(drawn(text, 0xFF8D6E63));   // texture_1's colour

        press(R.id.main_text_selection_text_color_btn);
        // The colour dialog starts from the layer's current font colour.
        assertEquals(text.getFontColor(), chooseRed());
        assertEquals(RED, text.getFontColor());
        assertTrue(drawn(text, RED));
        // Choosing a colour replaces the texture, so no pixel of texture_1's colour is left.
        assertFalse(drawn(text, 0xFF8D6E63));

        press(R.id.main_text_selection_font_btn);
        idle();
        // The font list is a support-library AlertDialog, not the framework one the other dialogs
        // use.
        ListView fonts = ((android.support.v7.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        assertEquals(main.fontManager.getFontNames().size(), fonts.getCount());
        int mono = main.fontManager.getFontNames().indexOf("DejaVuSansMono.ttf");
        // Clicks the entry at DejaVuSansMono.ttf's index in the font manager's list, which must
        // match the dialog's order.
        fonts.performItemClick(fonts.getChildAt(mono), mono, mono);
        assertSame(main.fontManager.getTypeface("DejaVuSansMono.ttf"), text.getTypeface());
    }

    @Test
    public void stickerToolsTintOpaquePixelsAndClearTheTint() throws Exception {
        StickerLayerView sticker = addSticker();
        // The centre pixel before any tint, used to check that clearing the tint restores it.
        int yellow = render(sticker).getPixel(80, 80);
        drag(sticker, 0, 0);
        press(R.id.main_sticker_selection_color_btn);
        // The tint dialog starts from the layer's current layer colour.
        assertEquals(sticker.getLayerColor(), chooseRed());
        Bitmap tinted = render(sticker);
        assertEquals(RED, tinted.getPixel(80, 80));
        assertEquals(0, Color.alpha(tinted.getPixel(1, 1)));   // SRC_ATOP leaves clear corners clear

        press(R.id.main_sticker_selection_clear_filter_btn);
        // Clearing the tint brings the centre back to its untinted pixel.
        assertEquals(yellow, render(sticker).getPixel(80, 80));
    }

    // ---------------------------------------------------------------- helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Image loads report from a background thread: idles the main looper until done (5 s at most). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of a 50 ms sleep followed by idle; the looper clock is not moved, so
        // only tasks already due are run.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks an editor view; returns the screen it started for the request code. */
    private Intent click(int id, Class<?> screen, int request) {
        main.findViewById(id).performClick();
        idle();
        // Takes the next activity started for a result, and checks its class and request code.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        return started.intent;
    }

    /** Hands a finished screen's result back to the activity that started it. */
    private static void returnResult(Activity from, Activity to, Intent started) {
        // The screen must have finished itself before its result is handed back.
        assertTrue(from.isFinishing());
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Opens a picker from the editor, taps its first image and returns the picked uri. */
    private String pick(int button, Class<? extends Activity> screen, int request, String key) {
        Intent started = click(button, screen, request);
        Activity picker = Robolectric.buildActivity(screen, started).setup().get();
        idle();
        ((ViewGroup) picker.findViewById(R.id.picker_list)).getChildAt(0).performClick();
        // The uri is read from the picker before its result is returned to the editor.
        String uri = shadowOf(picker).getResultIntent().getStringExtra(key);
        returnResult(picker, main, started);
        return uri;
    }

    /** Runs the keyboard screen: types the text, saves, returns to the caller. */
    private static void type(Intent started, String text, Activity caller) {
        // The keyboard screen is built from the intent its caller sent, so any text passed in
        // arrives as it would on a device.
        Activity keyboard = Robolectric.buildActivity(CustomKeyboardActivity.class, started).setup().get();
        ((EditText) keyboard.findViewById(R.id.editText)).setText(text);
        keyboard.findViewById(R.id.savedbutton).performClick();
        returnResult(keyboard, caller, started);
    }

    private StickerLayerView addSticker() throws Exception {
        // A new layer is appended after the existing ones, so it appears at the old child count,
        // on top of the rest.
        int count = layers.getChildCount();
        pick(R.id.main_sticker_btn, StickerActivity.class, 311, "sticker_path");
        waitFor(() -> layers.getChildCount() == count + 1);
        return (StickerLayerView) layers.getChildAt(count);
    }


    private void answerDelete(int message, int button) {
        press(R.id.main_delete_btn);
        // The dialog's message must be the given string resource, and the chosen button is then
        // clicked.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(message), shadowOf(ask).getMessage().toString());
        ask.getButton(button).performClick();
        idle();
    }

    private void assertShown(int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(visibility, main.findViewById(id).getVisibility());
        }
    }

    private void press(int id) {
        main.findViewById(id).performClick();
    }

    /**
     * Icons are compared by bitmap content, since ImageView does not report its resource id.
     */
    private void assertToggles(boolean on) {
        int[] ids = {R.id.main_move_btn, R.id.main_scale_btn, R.id.main_rotate_btn};
        int[] icons = on ? new int[]{R.drawable.ic_move_on, R.drawable.ic_scale_on, R.drawable.ic_rotate_on}
                : new int[]{R.drawable.ic_move_off, R.drawable.ic_scale_off, R.drawable.ic_rotate_off};
        for (int i = 0; i < 3; i++) {
            assertIcon(main.findViewById(ids[i]), icons[i]);
        }
    }

    private static void assertIcon(ImageView view, int icon) {
        Bitmap expected = ((BitmapDrawable) view.getContext().getDrawable(icon)).getBitmap();
        // sameAs compares size, config and every pixel.
        assertTrue(((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(expected));
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean drawn(View view, int color) {
        Bitmap bitmap = render(view);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // True when any pixel of the rendered view is exactly this colour, alpha included.
        return java.util.Arrays.stream(pixels).anyMatch(p -> p == color);
    }

    /** In the colour dialog shown: full lightness and opacity, the wheel's right edge (red), OK. */
    private static int chooseRed() {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Walks the dialog's view tree breadth first: children are appended to the list while it
        // is being iterated, so every view gets visited.
        List<View> views = new ArrayList<>(List.of(dialog.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        ColorWheelView wheel = (ColorWheelView) views.stream().filter(v -> v instanceof ColorWheelView).findFirst().get();
        // The wheel's starting colour is read before anything changes and is what this method
        // returns.
        int initial = wheel.getSelectedColor();
        // Sets every SeekBar in the dialog to its maximum, for full lightness and opacity.
        views.stream().filter(v -> v instanceof SeekBar).forEach(v -> ((SeekBar) v).setProgress(((SeekBar) v).getMax()));
        // A single press on the wheel's rightmost pixel at mid height, followed by OK.
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return initial;
    }

    /** One finger on the view's centre (which stays put while it scales and turns), moved, lifted. */
    private void drag(View view, float dx, float dy) {
        float[] c = centre(view);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_MOVE, c[0] + dx, c[1] + dy);
        touch(MotionEvent.ACTION_UP, c[0] + dx, c[1] + dy);
    }

    /** Two fingers at -/+ (x0, y0) around the view's centre, moved to -/+ (x1, y1), lifted. */
    private void twoFingers(View view, float x0, float y0, float x1, float y1) {
        float[] c = centre(view);
        // Puts pointer index 1 into the action bits so the pointer-down and pointer-up events
        // refer to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, c[0] - x0, c[1] - y0);
        // The first finger goes down alone; the second joins, both move and the second lifts, and
        // only then does the first finger lift.
        touch(MotionEvent.ACTION_POINTER_DOWN | second, c[0] - x0, c[1] - y0, c[0] + x0, c[1] + y0);
        touch(MotionEvent.ACTION_MOVE, c[0] - x1, c[1] - y1, c[0] + x1, c[1] + y1);
        touch(MotionEvent.ACTION_POINTER_UP | second, c[0] - x1, c[1] - y1, c[0] + x1, c[1] + y1);
        touch(MotionEvent.ACTION_UP, c[0] - x1, c[1] - y1);
    }

    private static float[] centre(View view) {
        int[] at = new int[2];
        ((View) view.getParent()).getLocationInWindow(at);
        return new float[]{at[0] + (view.getLeft() + view.getRight()) / 2f + view.getTranslationX(),
                at[1] + (view.getTop() + view.getBottom()) / 2f + view.getTranslationY()};
    }

    /** One touch event to the editor's window at each finger's (x, y). */
    private void touch(int action, float... xy) {
        // Each (x, y) pair becomes one pointer, with ids 0, 1, ... in the order given.
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        // Sent to the whole window with zeroed times, default precision of 1 and no meta state,
        // then the looper idles so any work the touch posted runs.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }
}
