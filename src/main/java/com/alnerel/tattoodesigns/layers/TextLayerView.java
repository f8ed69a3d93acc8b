package com.alnerel.tattoodesigns.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.alnerel.tattoodesigns.utils.FontManager;
import com.android.multitouch.MultiTouchListener;
import com.android.multitouch.OnViewTouchListener;

/**
 * A text layer on the editor photo. It keeps the text, colour, size (dip) and font name the editor
 * chose, and moves, scales and rotates through its own {@link MultiTouchListener}. A layer hidden
 * with {@link #setViewVisibility(int)} draws nothing but stays in place, so it can still be
 * touched, selected and shown again.
 */
public class TextLayerView extends TextView {

    /**
     * Sizes are clamped to 8..100 dip: 98 + 5 gives 100, and 10 - 5 gives 8.
     */
    private static final int MIN_FONT_SIZE = 8;
    private static final int MAX_FONT_SIZE = 100;

    /**
     * Text and colour are only stored; nothing in this class puts them on the view.
     */
    private String fontText = "";
    private int fontColor = 0xFFFFFFFF;
    private int fontSize = 20;
    private String fontTypeface;
    private int viewVisibility = View.VISIBLE;
    private MultiTouchListener touchListener;
    private FontManager fontManager;

    public TextLayerView(Context context) {
        super(context);
    }

    public String getFontText() {
        return fontText;
    }

    public void setFontText(String text) {
        fontText = text;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int color) {
        fontColor = color;
    }

    /** Text size in dip (the caller applies it with setTextSize(COMPLEX_UNIT_DIP, ...)). */
    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int size) {
        fontSize = Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, size));
    }

    public void increaseFontSize(int step) {
        setFontSize(fontSize + step);
    }

    public void decreaseFontSize(int step) {
        setFontSize(fontSize - step);
    }

    /**
     * Null until a font is chosen.
     */
    public String getFontTypeface() {
        return fontTypeface;
    }

    /** Stores the font name and shows the text in that font from the app's assets. */
    public void setFontTypeface(String name) {
        fontTypeface = name;
        // One FontManager per layer, made on first use and kept for later font changes.
        if (fontManager == null) {
            fontManager = new FontManager(getResources());
        }
        setTypeface(fontManager.getTypeface(name));
    }

    /** Makes this layer's move/scale/rotate listener; the layer's enabled flags are its flags. */
    public View.OnTouchListener createTouchListener(OnViewTouchListener callback) {
        // Replaces any earlier listener. The caller must attach the returned listener to this
        // view.
        touchListener = new MultiTouchListener(callback);
        return touchListener;
    }

    /**
     * The flag getters and setters need createTouchListener to have run first.
     */
    public boolean getRotateEnabled() {
        return touchListener.isRotateEnabled();
    }

    public void setRotateEnabled(boolean enabled) {
        touchListener.setRotateEnabled(enabled);
    }

    public boolean getTranslateEnabled() {
        return touchListener.isTranslateEnabled();
    }

    public void setTranslateEnabled(boolean enabled) {
        touchListener.setTranslateEnabled(enabled);
    }

    public boolean getScaleEnabled() {
        return touchListener.isScaleEnabled();
    }

    public void setScaleEnabled(boolean enabled) {
        touchListener.setScaleEnabled(enabled);
    }

    public int getViewVisibility() {
        return viewVisibility;
    }

    /** View.VISIBLE draws the text; View.GONE hides it while the layer stays touchable. */
    public void setViewVisibility(int visibility) {
        // Only drawing stops; the view keeps its bounds, so a hidden layer still takes touches.
        // Any value but VISIBLE hides the text.
        viewVisibility = visibility;
        invalidate();
    }

    /** Layer opacity on a 0..255 scale, kept as the view's alpha. */
    public int getLayerAlpha() {
        // Round-trips the 0..255 value: 128 is kept as alpha 0.502 and read back as 128.
        return Math.round(getAlpha() * 255f);
    }

    public void setLayerAlpha(int alpha) {
        setAlpha(alpha / 255f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewVisibility == View.VISIBLE) {
            super.onDraw(canvas);
        }
    }
}
