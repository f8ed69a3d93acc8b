package com.alnerel.tattoodesigns.colorpickerdialog;

import android.content.DialogInterface;

/** Positive button of a colour dialog: gets the selected colour and the colours chosen in the dialog. */
public interface ColorSelectListener {
    /**
     * When called from ColorDialogBuilder, allColors is a one-element array holding selectedColor.
     */
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
