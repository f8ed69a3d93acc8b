package com.android.customkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Paint;

/** Helpers of the in-app keyboard. */
public class KeyboardUtils {

    /** Whether the device's fonts have a glyph for every non-space character of {@code sample}. */
    public static boolean isTextSupported(Context context, String sample) {
        Paint paint = new Paint();
        // Steps by code point, so a character made of a surrogate pair is checked as one glyph. An
        // empty sample gives true.
        for (int i = 0; i < sample.length(); ) {
            int cp = sample.codePointAt(i);
            i += Character.charCount(cp);
            // Paint.hasGlyph needs API 23.
            if (!Character.isWhitespace(cp) && !paint.hasGlyph(new String(Character.toChars(cp)))) {
                return false;
            }
        }
        return true;
    }

    /** Shows a message with an OK button. */
    public static void showAlert(Context context, String title, String message) {
        // Not tracked by AlertHelper, so opening another alert does not close this one.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
