package com.android.snapTextView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.alnerel.tattoodesigns.utils.FontManager;

/**
 * The "snap" caption: a full-width band with centred (wrapping) text on a semi-transparent
 * background. It measures as tall as its text plus padding, and the user drags it up and down
 * within its parent. Touching it reports it selected; ending a drag reports it changed. Hidden with
 * {@link #setViewVisibility(int)} it draws nothing but can still be touched and selected.
 */
public class SnapTextView extends View {

    /**
     * Limits for increaseSize and decreaseSize in dip, e.g. 95 + 10 stays 100 and 12 - 10 becomes
     * 8.
     */
    private static final int MIN_FONT_SIZE = 8;
    private static final int MAX_FONT_SIZE = 100;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    /**
     * Pixels from 12 and 8 dip: at density 2 that is 24 and 16 px.
     */
    private final int paddingH;
    private final int paddingV;

    private String snapText = "";
    /**
     * In dip; only the constructor applies it to textPaint, and later changes need
     * setSnapTextSize.
     */
    private int fontSize = 20;
    private String fontTypeface;
    private int viewVisibility = View.VISIBLE;
    private SnapTextListener listener;
    private FontManager fontManager;

    /**
     * Raw screen Y, because the view's own coordinates shift as it is moved under the finger.
     */
    private float downRawY;
    private float downTranslationY;
    /**
     * True once the translation changed during this touch; it decides whether onSnapTextChanged
     * fires.
     */
    private boolean dragged;

    public SnapTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        paddingH = Math.round(12 * density);
        paddingV = Math.round(8 * density);
        textPaint.setColor(0xFFFFFFFF);
        backgroundPaint.setColor(0x99000000);
        setSnapTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    public void setSnapListener(SnapTextListener listener) {
        this.listener = listener;
    }

    /** Puts a new caption in the middle of its parent: shown with the text, or hidden when empty. */
    public void setTextAndAddView(String text) {
        setSnapText(text);
        // Drops any earlier drag offset.
        setTranslationY(0f);
        // Resets the draw flag as well, so a band hidden with setViewVisibility is drawn again.
        viewVisibility = View.VISIBLE;
        // An empty or null text sets the view's own visibility, which is separate from
        // viewVisibility.
        setVisibility(text == null || text.length() == 0 ? View.INVISIBLE : View.VISIBLE);
    }

    public String getSnapText() {
        return snapText;
    }

    public void setSnapText(String text) {
        // null is stored as "", so snapText is never null for measuring or layout.
        snapText = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public int getViewVisibility() {
        return viewVisibility;
    }

    /** View.VISIBLE draws the band; View.GONE hides it while it stays touchable. */
    public void setViewVisibility(int visibility) {
        // Only drawing is affected; size and touch handling stay, unlike setVisibility.
        viewVisibility = visibility;
        invalidate();
    }

    /** Opacity on a 0..255 scale, kept as the view's alpha. */
    public int getLayerAlpha() {
        // For example, alpha 0.6 gives 153.
        return Math.round(getAlpha() * 255f);
    }

    public void setLayerAlpha(int alpha) {
        setAlpha(alpha / 255f);
    }

    /** Text size in dip (the caller applies it with setSnapTextSize(COMPLEX_UNIT_DIP, ...)). */
    public int getFontSize() {
        return fontSize;
    }

    public void increaseSize(int step) {
        // Changes only the stored dip value; nothing is redrawn until setSnapTextSize is called
        // with it.
        fontSize = Math.min(MAX_FONT_SIZE, fontSize + step);
    }

    public void decreaseSize(int step) {
        fontSize = Math.max(MIN_FONT_SIZE, fontSize - step);
    }

    public void setSnapTextSize(int unit, float size) {
        // Converted to pixels here, so getSnapTextSize returns pixels whatever unit was passed.
        textPaint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
        requestLayout();
        invalidate();
    }

    /** The drawn text size in pixels. */
    public float getSnapTextSize() {
        return textPaint.getTextSize();
    }

    public int getSnapTextColor() {
        return textPaint.getColor();
    }

    public void setSnapTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public int getSnapTextBackgroundColor() {
        return backgroundPaint.getColor();
    }

    public void setSnapTextBackgroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public String getFontTypeface() {
        return fontTypeface;
    }

    /** Stores the font name and draws the text in that font from the app's assets. */
    public void setSnapTextTypeface(String name) {
        fontTypeface = name;
        // Created on the first named font and reused afterwards.
        if (fontManager == null) {
            fontManager = new FontManager(getResources());
        }
        setSnapTextTypeface(fontManager.getTypeface(name));
    }

    public void setSnapTextTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
        requestLayout();
        invalidate();
    }

    /** Paints the text with the bitmap, tiled (a texture, or a solid colour bitmap). */
    public void setSnapTextBitmapShader(Bitmap bitmap) {
        // Once a shader is set it replaces the paint colour for the text, and setSnapTextColor
        // does not remove it.
        textPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        invalidate();
    }

    private StaticLayout makeLayout(int width) {
        // At least 1, so a view narrower than both paddings never gets a zero or negative text
        // width.
        int textWidth = Math.max(1, width - 2 * paddingH);
        return StaticLayout.Builder.obtain(snapText, 0, snapText.length(), textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit the band is one line wide: the text width plus both paddings.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = (int) Math.ceil(textPaint.measureText(snapText)) + 2 * paddingH;
        }
        // Height follows the wrapped text at this width, e.g. 3 lines of 27 px with 16 px padding
        // each side give 81 + 32 = 113.
        int height = makeLayout(width).getHeight() + 2 * paddingV;
        // resolveSize lets an EXACTLY or AT_MOST height spec limit the height.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A hidden band still measures and takes touches; it only skips drawing.
        if (viewVisibility != View.VISIBLE) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        // Rebuilt on each draw from the current width, text and paint.
        StaticLayout layout = makeLayout(getWidth());
        canvas.save();
        // Centres the text block vertically when the view is taller than the text.
        canvas.translate(paddingH, (getHeight() - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawY = event.getRawY();
                downTranslationY = getTranslationY();
                dragged = false;
                if (listener != null) {
                    listener.onSnapTextSelected(this);
                }
                // Returning true keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = downTranslationY + event.getRawY() - downRawY;
                View parent = getParent() instanceof View ? (View) getParent() : null;
                if (parent != null) {
                    // Clamped so the band stays inside the parent: its top never above 0 and its
                    // bottom never below the parent's height.
                    y = Math.max(-getTop(), Math.min(parent.getHeight() - getBottom(), y));
                }
                // Only a real change marks a drag; a move fully clamped away at an edge does not.
                dragged |= y != getTranslationY();
                setTranslationY(y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged && listener != null) {
                    listener.onSnapTextChanged(this);
                }
                return true;
        }
        // Every other action is consumed as well.
        return true;
    }
}
