package com.alnerel.tattoodesigns.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import com.android.multitouch.MultiTouchListener;
import com.android.multitouch.OnViewTouchListener;

/**
 * A sticker (or tattoo) layer on the editor photo. It remembers the tint colour the editor chose,
 * and moves, scales and rotates through its own {@link MultiTouchListener}. A layer hidden with
 * {@link #setViewVisibility(int)} draws nothing but stays in place, so it can still be touched,
 * selected and shown again.
 */
public class StickerLayerView extends ImageView {

    private int layerColor = 0x80FFA86F;
    private int viewVisibility = View.VISIBLE;
    private MultiTouchListener touchListener;

    public StickerLayerView(Context context) {
        super(context);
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

    /** View.VISIBLE draws the sticker; View.GONE hides it while the layer stays touchable. */
    public void setViewVisibility(int visibility) {
        // Only drawing stops; the view stays VISIBLE with its bounds, so a hidden layer still
        // takes touches. Any value but VISIBLE hides the sticker.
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

    /** The tint colour last chosen (the caller applies or clears the colour filter itself). */
    public int getLayerColor() {
        return layerColor;
    }

    public void setLayerColor(int color) {
        layerColor = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (viewVisibility == View.VISIBLE) {
            super.onDraw(canvas);
        }
    }
}
