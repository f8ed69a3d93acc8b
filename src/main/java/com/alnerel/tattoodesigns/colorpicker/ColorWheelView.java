package com.alnerel.tattoodesigns.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: rings of colour dots around a white centre, hue by angle and saturation by
 * distance from the centre ("density" rings). Touching the wheel picks the nearest dot; the
 * lightness (HSV value) and alpha of the picked colour are set from outside.
 */
public class ColorWheelView extends View {

    public enum WheelType { CIRCLE }

    private final int density;
    private final float[] hsv = new float[3];
    private int colorAlpha;
    private ColorChangeListener listener;
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float cx, cy, spacing;

    public ColorWheelView(Context context, WheelType type, int density, int initialColor) {
        super(context);
        // At least two rings, so density - 1 is never zero in the divisions below.
        this.density = Math.max(2, density);
        Color.colorToHSV(initialColor, hsv);
        colorAlpha = Color.alpha(initialColor);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /** The colour now selected, with its lightness and alpha. */
    public int getSelectedColor() {
        return Color.HSVToColor(colorAlpha, hsv);
    }

    public float getLightness() {
        return hsv[2];
    }

    public int getColorAlpha() {
        return colorAlpha;
    }

    /** Lightness (HSV value) 0..1 of the selected colour and of the drawn dots. */
    public void setLightness(float value) {
        hsv[2] = value;
        changed();
    }

    /** Alpha 0..255 of the selected colour. */
    public void setColorAlpha(int alpha) {
        colorAlpha = alpha;
        changed();
    }

    private void changed() {
        invalidate();
        if (listener != null) {
            listener.onColorChanged(getSelectedColor());
        }
    }

    /** Dots on ring i (ring 0 is the single centre dot). */
    private static int dotsOnRing(int ring) {
        // Ring r has 8r dots; density 8 gives 1 + 8 + 16 + ... + 56 = 225 dots.
        return ring == 0 ? 1 : ring * 8;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int def = (int) (220 * getResources().getDisplayMetrics().density);
        // Square, on the smaller resolved side; 220dp when nothing constrains it.
        int size = Math.min(resolveSize(def, widthMeasureSpec), resolveSize(def, heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        cx = w / 2f;
        cy = h / 2f;
        // density - 1 ring steps plus half a step of margin. At 440px wide and density 8, spacing
        // is 220 / 7.5 ≈ 29.3px, and the outer dot's edge is at 205.3 + 12.3 = 217.6px.
        spacing = Math.min(cx, cy) / (density - 1 + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float[] dot = new float[]{0, 0, hsv[2]};
        float dotRadius = spacing * 0.42f;
        for (int ring = 0; ring < density; ring++) {
            int n = dotsOnRing(ring);
            for (int j = 0; j < n; j++) {
                dot[0] = 360f * j / n;
                dot[1] = ring / (float) (density - 1);
                dotPaint.setColor(Color.HSVToColor(dot));
                double a = Math.toRadians(dot[0]);
                canvas.drawCircle(cx + (float) (ring * spacing * Math.cos(a)),
                        cy - (float) (ring * spacing * Math.sin(a)), dotRadius, dotPaint);
            }
        }
        // marker around the selected colour, dark on light dots and light on dark ones
        double a = Math.toRadians(hsv[0]);
        // Placed from the exact hue and saturation, so an initial colour that falls between dots
        // gets its marker between dots.
        float r = hsv[1] * (density - 1) * spacing;
        markPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(cx + (float) (r * Math.cos(a)), cy - (float) (r * Math.sin(a)), dotRadius + 2, markPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            // Other actions are consumed and ignored. Returning true keeps the move events coming
            // after a down.
            return true;
        }
        float dx = event.getX() - cx, dy = cy - event.getY();
        // Nearest ring by distance; touches outside the wheel snap to the outer ring.
        int ring = Math.min(density - 1, Math.round((float) Math.hypot(dx, dy) / spacing));
        int n = dotsOnRing(ring);
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360;
        // The % n wraps an angle near 360° back to dot 0. On ring 2 (16 dots), 350° rounds to 16,
        // which becomes 0.
        int j = (int) Math.round(angle / 360 * n) % n;
        hsv[0] = 360f * j / n;
        hsv[1] = ring / (float) (density - 1);
        changed();
        return true;
    }
}
