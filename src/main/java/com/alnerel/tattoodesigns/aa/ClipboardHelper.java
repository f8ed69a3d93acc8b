package com.alnerel.tattoodesigns.aa;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads the text currently on the clipboard.
 */
public class ClipboardHelper {

    /** The first clip item as text, or null when the clipboard is empty. */
    public String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Checking hasPrimaryClip first returns null without reading an empty clipboard.
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            return null;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // A Uri or Intent item is also turned into text, so a non-text clip can still yield a
        // string.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text != null ? text.toString() : null;
    }
}
