/*
 * Builds a colour picker AlertDialog in steps: with() makes a builder, and chained setters store
 * the title, starting colour, wheel settings, listeners and button texts. build() turns these into
 * views. The wheel's single change callback repaints the preview strip and then calls the outside
 * listener. The two sliders push lightness and alpha into the wheel, which fires that same
 * callback. Buttons are added only for listeners that were set.
 */
package com.alnerel.tattoodesigns.colorpickerdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.alnerel.tattoodesigns.colorpicker.ColorChangeListener;
import com.alnerel.tattoodesigns.colorpicker.ColorWheelView;

/**
 * Builds a colour picker dialog: a colour wheel, a preview strip, and lightness and opacity
 * sliders. The positive button hands the selected colour to its ColorSelectListener.
 */
public class ColorDialogBuilder {

    private final Context context;
    /**
     * 0 means no title; build sets a title only when this is non-zero.
     */
    private int titleRes;
    private int initialColor = Color.WHITE;
    private ColorWheelView.WheelType wheelType = ColorWheelView.WheelType.CIRCLE;
    /**
     * Eight rings unless density() is called; ColorWheelView raises any value below 2 to 2.
     */
    private int density = 8;
    private ColorChangeListener colorChangeListener;
    private int positiveRes, negativeRes;
    private ColorSelectListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    private ColorDialogBuilder(Context context) {
        this.context = context;
    }

    public static ColorDialogBuilder with(Context context) {
        return new ColorDialogBuilder(context);
    }

    public ColorDialogBuilder setTitle(int titleRes) {
        this.titleRes = titleRes;
        return this;
    }

    /** The colour selected when the dialog opens. */
    public ColorDialogBuilder initialColor(int color) {
        this.initialColor = color;
        return this;
    }

    public ColorDialogBuilder wheelType(ColorWheelView.WheelType type) {
        this.wheelType = type;
        return this;
    }

    /** Number of rings of colour dots on the wheel (saturation steps). */
    public ColorDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    /** Told each time the user changes the colour, before any button is pressed. */
    public ColorDialogBuilder setOnColorChangedListener(ColorChangeListener listener) {
        this.colorChangeListener = listener;
        return this;
    }

    public ColorDialogBuilder setPositiveButton(int textRes, ColorSelectListener listener) {
        this.positiveRes = textRes;
        this.positiveListener = listener;
        return this;
    }

    public ColorDialogBuilder setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
        this.negativeRes = textRes;
        this.negativeListener = listener;
        return this;
    }

    public AlertDialog build() {
        // The wheel is made from the fields as they are now, so setters called after build do not
        // change this dialog.
        final ColorWheelView wheel = new ColorWheelView(context, wheelType, density, initialColor);
        final View preview = new View(context);
        preview.setBackgroundColor(initialColor);
        // Every change, whether from a wheel touch or either slider, passes through here, so the
        // preview and the outside listener always see the same colour.
        wheel.setOnColorChangedListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                preview.setBackgroundColor(color);
                if (colorChangeListener != null) {
                    colorChangeListener.onColorChanged(color);
                }
            }
        });

        // 16 dip in pixels; for example, at display density 2.0 this gives pad 32 px, a 48 px
        // preview strip (pad × 3 / 2) and a 16 px top margin above it.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);
        layout.addView(wheel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, pad * 3 / 2);
        previewParams.topMargin = pad / 2;
        layout.addView(preview, previewParams);

        // Lightness runs 0..100 on the slider and is divided by 100 for the wheel; a starting
        // lightness of 0.5 gives progress 50.
        addSlider(layout, R.string.color_lightness, 100, Math.round(wheel.getLightness() * 100),
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        wheel.setLightness(progress / 100f);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
        // Opacity maps one to one onto alpha 0..255 and starts at the initial colour's alpha, for
        // example 255 for opaque white.
        addSlider(layout, R.string.color_opacity, 255, wheel.getColorAlpha(),
                new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        wheel.setColorAlpha(progress);
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

        ScrollView scroll = new ScrollView(context); // small screens scroll to the sliders
        scroll.addView(layout);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(scroll);
        if (titleRes != 0) {
            builder.setTitle(titleRes);
        }
        if (positiveListener != null) {
            builder.setPositiveButton(positiveRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The colour is read when the button is pressed, so it includes the latest
                    // lightness and alpha; the array holds just this one colour.
                    int color = wheel.getSelectedColor();
                    positiveListener.onClick(dialog, color, new Integer[]{color});
                }
            });
        }
        if (negativeListener != null) {
            builder.setNegativeButton(negativeRes, negativeListener);
        }
        return builder.create();
    }

    private void addSlider(LinearLayout layout, int labelRes, int max, int progress,
                           SeekBar.OnSeekBarChangeListener listener) {
        TextView label = new TextView(context);
        label.setText(labelRes);
        layout.addView(label);
        SeekBar seekBar = new SeekBar(context);
        seekBar.setMax(max);
        // Progress is set before the listener is attached, so the starting value does not call
        // back into the wheel.
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(listener);
        layout.addView(seekBar);
    }
}
