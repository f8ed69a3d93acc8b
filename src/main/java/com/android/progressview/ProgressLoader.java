/*
 * Shows a small dialog with no title, no cancelling and a transparent background that holds only a
 * spinning ProgressBar. run() builds it once and reuses it after that, so repeated calls never
 * stack dialogs. dismiss() hides it but keeps it for the next run().
 */
package com.android.progressview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/** A small undismissable dialog with a spinning progress wheel: run() shows it, dismiss() hides it. */
public class ProgressLoader {

    private final Context context;
    private Dialog dialog;

    public ProgressLoader(Context context) {
        this.context = context;
    }

    /**
     * Builds the dialog only on the first call; later calls just show the same dialog again if it
     * is hidden.
     */
    public void run() {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(new ProgressBar(context));
            dialog.setCancelable(false);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        // Does nothing if run() was never called or the dialog is already hidden.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
