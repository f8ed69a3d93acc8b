package com.alnerel.tattoodesigns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The crop screen's picture: the photo fitted into the view and a crop box (kept in photo pixels,
 * first the whole photo). Dragging inside the box moves it; dragging near a corner resizes it.
 */
public class CropView extends View {

    /**
     * Mode for dragging the whole box. Modes 0 to 3 are the corners and -1 is nothing held.
     */
    private static final int MOVE = 4;

    private Bitmap bitmap;
    private final RectF box = new RectF();
    private final RectF frame = new RectF();
    private final RectF shown = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float density;
    /**
     * Scale is screen pixels per photo pixel. It is recomputed by fit() before every draw and
     * touch, so a view resize is picked up.
     */
    private float scale = 1, lastX, lastY;
    /** What the finger holds: corner 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, MOVE, or -1. */
    private int mode = -1;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    /** Shows a photo with the crop box around all of it. */
    public void setBitmap(Bitmap photo) {
        bitmap = photo;
        box.set(0, 0, photo.getWidth(), photo.getHeight());
        invalidate();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The crop box in photo pixels, inside the photo and at least one pixel a side. */
    public Rect getCropRect() {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Rounding can push an edge onto or past the photo's end. For example, left 99.6 on a
        // 100-wide photo rounds to 100, is clamped to 99, and right then becomes at least 100.
        int left = Math.max(0, Math.min(w - 1, Math.round(box.left)));
        int top = Math.max(0, Math.min(h - 1, Math.round(box.top)));
        return new Rect(left, top, Math.max(left + 1, Math.min(w, Math.round(box.right))),
                Math.max(top + 1, Math.min(h, Math.round(box.bottom))));
    }

    private void fit() {
        scale = PhotoToolActivity.fit(bitmap, this, frame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        fit();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(bitmap, null, frame, paint);
        shown.set(frame.left + box.left * scale, frame.top + box.top * scale,
                frame.left + box.right * scale, frame.top + box.bottom * scale);
        // The part outside the box is dimmed.
        paint.setColor(0x99000000);
        // These are four bands: full-width strips above and below the box, then side strips only
        // between shown.top and shown.bottom, so no area is dimmed twice.
        canvas.drawRect(frame.left, frame.top, frame.right, shown.top, paint);
        canvas.drawRect(frame.left, shown.bottom, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.left, shown.top, shown.left, shown.bottom, paint);
        canvas.drawRect(shown.right, shown.top, frame.right, shown.bottom, paint);
        paint.setColor(Color.WHITE);
        for (int i = 0; i < 4; i++) {
            // Bit 0 of i picks left or right and i < 2 picks top or bottom, which matches the
            // corner numbering of mode.
            canvas.drawCircle((i & 1) == 0 ? shown.left : shown.right, i < 2 ? shown.top : shown.bottom, 6 * density, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        canvas.drawRect(shown, paint);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return false;
        fit();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The touch point in photo pixels. It may lie outside the photo.
        float x = (event.getX() - frame.left) / scale, y = (event.getY() - frame.top) / scale;
        // The corner grab radius is 24 dp on screen, expressed in photo pixels. With density 2 and
        // scale 0.5 it is 96 photo pixels.
        float reach = 24 * density / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = -1;
                // Corners are tested before the inside, so a touch near a corner resizes rather
                // than moves. The first matching corner wins.
                for (int i = 0; i < 4 && mode < 0; i++) {
                    float cornerX = (i & 1) == 0 ? box.left : box.right, cornerY = i < 2 ? box.top : box.bottom;
                    if (Math.abs(x - cornerX) <= reach && Math.abs(y - cornerY) <= reach) mode = i;
                }
                if (mode < 0 && box.contains(x, y)) mode = MOVE;
                lastX = x;
                lastY = y;
                // Returning false when nothing is hit means the rest of this gesture is not
                // delivered here.
                return mode >= 0;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    // Each offset is clamped so the box stays within 0..w and 0..h and keeps its
                    // size.
                    box.offset(clamp(x - lastX, -box.left, w - box.right), clamp(y - lastY, -box.top, h - box.bottom));
                } else if (mode >= 0) {
                    // The box keeps a side of at least two finger reaches (or the whole photo side).
                    float minW = Math.min(2 * reach, w), minH = Math.min(2 * reach, h);
                    // A moved edge stays inside the photo and at least minW (or minH) away from
                    // the opposite edge.
                    if ((mode & 1) == 0) box.left = clamp(x, 0, box.right - minW); else box.right = clamp(x, box.left + minW, w);
                    if (mode < 2) box.top = clamp(y, 0, box.bottom - minH); else box.bottom = clamp(y, box.top + minH, h);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                // Up, cancel and any other action end the drag.
                mode = -1;
                return true;
        }
    }
}
