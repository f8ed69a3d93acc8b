package com.alnerel.tattoodesigns.colorpicker;

/** Told each time the colour picked in a colour wheel changes. */
public interface ColorChangeListener {
    /**
     * color is ARGB, with the lightness and alpha set on the wheel.
     */
    void onColorChanged(int color);
}
