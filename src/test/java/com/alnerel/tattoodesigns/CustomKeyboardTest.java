/*
 * Drives CustomKeyboardActivity with some starting text. The tests pick a keyboard from its
 * AlertDialog, which stores the type under KEYBOARD_TYPE, and type through its KeyboardView with
 * real touch events at each key's centre, so the view's own key lookup decides which key was hit.
 * The checks cover the edited text, the cursor, the saved type and the result the screen returns.
 * switchCode() tells which layout is loaded from the code of its switch key. Native graphics mode
 * gives real font glyphs, and one test switches to legacy mode to take them away.
 */
package com.alnerel.tattoodesigns;


import android.app.*;
import android.content.*;
import android.inputmethodservice.*;
import android.os.*;
import android.view.*;
import android.widget.EditText;

import com.alnerel.tattoodesigns.aa.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** CustomKeyboardActivity, its keyboard picker and its script keyboards. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomKeyboardTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static CustomKeyboardActivity open(String text) {
        Intent intent = new Intent().putExtra("editor_text_arg", text);
        CustomKeyboardActivity activity = Robolectric.buildActivity(CustomKeyboardActivity.class, intent).setup().get();
        // When no type is saved, the picker opens at once, so the tests can pick from it right
        // after open().
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static KeyboardView keys(Activity activity) {
        return activity.findViewById(R.id.keyboardviews);
    }

    /** Picks an entry of the picker dialog that is showing. */
    private static void pick(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The code of the layout's switch key (-106..-117): it tells which keyboard_*.xml is shown. */
    private static int switchCode(KeyboardView view) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // Takes the first key whose code lies between -117 and -106 inclusive, and returns 0
            // when no key matches.
            if (key.codes[0] <= -106 && key.codes[0] >= -117) {
                return key.codes[0];
            }
        }
        return 0;
    }

    /** A real tap at (x, y) of the view. */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Both events share the same down time, and the up comes 50 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real tap on the key with this label (or, for a null label, this code). */
    private static void tap(KeyboardView view, String label, int code) {
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // Key.label is a CharSequence, so contentEquals compares its text. The codes are
            // checked only when no label is given.
            if (label == null ? key.codes[0] == code : key.label != null && label.contentEquals(key.label)) {
                // Key positions do not include the view's padding, so it is added to reach the
                // key's centre.
                touch(view, view.getPaddingLeft() + key.x + key.width / 2f, view.getPaddingTop() + key.y + key.height / 2f);
                return;
            }
        }
        fail("no key " + label + " " + code);
    }

    @Test
    public void pickedScriptKeyboardTypesDeletesEntersAndSaves() {
        CustomKeyboardActivity activity = open("ab");
        pick(1);
        // Picking row 1 saves type 1 and loads the layout whose switch key is -106.
        assertEquals(1, AppUtils.getInt(app, RequestCodes.KEYBOARD_TYPE, -1));
        KeyboardView view = keys(activity);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(-106, switchCode(view));

        tap(view, "q", 0);
        tap(view, "Space", 0);
        // Del removes the space just typed, leaving "abq" before Enter adds the newline.
        tap(view, "Del", 0);
        tap(view, "Enter", 0);
        tap(view, "w", 0);
        assertEquals("abq\nw", ((EditText) activity.findViewById(R.id.editText)).getText().toString());

        activity.findViewById(R.id.savedbutton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The save button returns the text under edit_text_path with RESULT_OK.
        assertEquals("abq\nw", shadowOf(activity).getResultIntent().getStringExtra("edit_text_path"));
    }

    @Test
    public void rememberedKeyboardOpensOnTouchAndEachScriptSwitchesToItsDerivative() {
        AppUtils.saveInt(app, RequestCodes.KEYBOARD_TYPE, 3);
        CustomKeyboardActivity activity = open("");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        KeyboardView view = keys(activity);
        // With a type already saved, no picker opens and the keyboard stays GONE until the text
        // field is touched.
        assertEquals(View.GONE, view.getVisibility());
        touch(activity.findViewById(R.id.editText), 5, 5);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(-110, switchCode(view));

        // English, Gujarati, Hindi, Bengali, Malayalam, Punjabi: base switch key -106, -108, ... and back
        for (int type = 1; type <= 6; type++) {
            activity.findViewById(R.id.choose_keyboard).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The checked row equals the saved type: 3 at first, then the type picked in the round
            // before. Row index and type number are the same.
            assertEquals(type == 1 ? 3 : type - 1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
            pick(type);
            assertEquals(type, AppUtils.getInt(app, RequestCodes.KEYBOARD_TYPE, -1));
            // For example, type 1 gives -106, type 3 gives -110 and type 6 gives -116. Tapping the
            // switch key loads the partner layout, whose key is base - 1, and tapping that key
            // brings the base layout back.
            int base = -104 - 2 * type;
            assertEquals(base, switchCode(view));
            tap(view, null, base);
            assertEquals(base - 1, switchCode(view));
            tap(view, null, base - 1);
            assertEquals(base, switchCode(view));
        }
    }

    @Test
    public void typingInsertsAtTheCursorPasteAppendsAndBackReturnsNothing() {
        CustomKeyboardActivity activity = open("abcd");
        pick(1);
        EditText edit = activity.findViewById(R.id.editText);
        // The cursor sits after "ab", so the typed x lands between b and c.
        edit.setSelection(2);
        tap(keys(activity), "x", 0);
        assertEquals("abxcd", edit.getText().toString());
        assertEquals(3, edit.getSelectionEnd());

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "ZZ"));
        // The pasted text goes to the end, not to the cursor: 5 characters plus 2 puts the cursor
        // at 7.
        activity.findViewById(R.id.insert_button).performClick();
        assertEquals("abxcdZZ", edit.getText().toString());
        assertEquals(7, edit.getSelectionEnd());

        // Back finishes the screen with RESULT_CANCELED and no result intent.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void aTapPlacesTheCursorAtTheTouchedCharacterOnAnyLine() {
        CustomKeyboardActivity activity = open("ab\ncd");
        pick(1);
        EditText edit = activity.findViewById(R.id.editText);
        android.text.Layout layout = edit.getLayout();
        // between c and d, on the second line (in the listener's own frame: scroll plus touch)
        touch(edit, layout.getPrimaryHorizontal(4), layout.getLineTop(1) + 1);
        assertEquals(4, edit.getSelectionEnd());
        touch(edit, 0, 1);
        assertEquals(0, edit.getSelectionEnd());
    }

    /** Without the native fonts Paint.hasGlyph finds no glyph: a device that cannot show these scripts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void gujaratiAndPunjabiFallBackToTheSystemKeyboardWhenTheDeviceCannotShowThem() {
        CustomKeyboardActivity activity = open("");
        pick(3);
        assertEquals(View.VISIBLE, keys(activity).getVisibility());
        for (int type : new int[]{2, 6}) {
            activity.findViewById(R.id.choose_keyboard).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            pick(type);
            // The unsupported choice is not kept: the type falls back to 0, the keyboard hides,
            // and a dialog opens whose message starts with the script's name.
            assertEquals(0, AppUtils.getInt(app, RequestCodes.KEYBOARD_TYPE, -1));
            assertEquals(View.GONE, keys(activity).getVisibility());
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                    .startsWith(type == 2 ? "Gujarati" : "Punjabi"));
        }
    }
}
