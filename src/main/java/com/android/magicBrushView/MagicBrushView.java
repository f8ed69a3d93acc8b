package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Paints with a "magic brush": while the finger moves, the brush bitmap is stamped along its path
 * at even steps. Each finger-down..up is one stroke; undo/redo step back and forth through them.
 * While {@link #drawingDisabled} is set (or no brush is chosen) touches fall through to the views
 * beneath.
 */
public class MagicBrushView extends View {

    /**
     * Starts as true, so nothing is painted until a caller clears it.
     */
    public boolean drawingDisabled = true;

    private Bitmap brush;
    private final List<Stroke> strokes = new ArrayList<Stroke>();
    /**
     * Always between 0 and strokes.size(). Only strokes below it are drawn.
     */
    private int strokeCount; // strokes shown; those after it can be redone
    private Stroke current;
    private float lastX, lastY;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /** One stroke: the brush it used and the stamp centres. */
    private static class Stroke {
        /**
         * Each stroke keeps its own brush, so choosing another brush leaves earlier strokes
         * unchanged.
         */
        final Bitmap brush;
        final List<float[]> points = new ArrayList<float[]>();

        Stroke(Bitmap brush) {
            this.brush = brush;
        }
    }

    public MagicBrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Brush used by the next strokes (a MagicBrushProvider stamp). */
    public void setMagicBrushRes(Bitmap brush) {
        this.brush = brush;
    }

    public void undo() {
        if (strokeCount > 0) {
            strokeCount--;
            invalidate();
        }
    }

    public void redo() {
        if (strokeCount < strokes.size()) {
            strokeCount++;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < strokeCount; i++) {
            Stroke stroke = strokes.get(i);
            // Offsets centre each stamp on its point.
            float dx = stroke.brush.getWidth() / 2f, dy = stroke.brush.getHeight() / 2f;
            for (float[] p : stroke.points) {
                canvas.drawBitmap(stroke.brush, p[0] - dx, p[1] - dy, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawingDisabled || brush == null) {
            // Returning false on ACTION_DOWN means the rest of that gesture is not delivered here.
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // a new stroke drops the strokes that were undone
                while (strokes.size() > strokeCount) {
                    strokes.remove(strokes.size() - 1);
                }
                current = new Stroke(brush);
                strokes.add(current);
                // The new stroke shows at once and leaves nothing to redo.
                strokeCount = strokes.size();
                current.points.add(new float[]{x, y});
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Without a started stroke, the event is ignored.
                if (current == null) {
                    break;
                }
                // Historical points come first, so fast moves batched into one event still get
                // stamps in order.
                for (int h = 0; h < event.getHistorySize(); h++) {
                    stampTo(event.getHistoricalX(h), event.getHistoricalY(h));
                }
                stampTo(x, y);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    current = null;
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    /** Adds stamps every 3/4 brush width on the way from the last stamp to (x, y). */
    private void stampTo(float x, float y) {
        // At least 1 px, so a tiny brush cannot make the loop stamp endlessly. A 36 px brush steps
        // every 27 px.
        float step = Math.max(1f, current.brush.getWidth() * 0.75f);
        float dist = (float) Math.hypot(x - lastX, y - lastY);
        // lastX/lastY only move to stamped points, so leftover distance carries into the next
        // call. Two 20 px moves at a 27 px step give one stamp.
        while (dist >= step) {
            lastX += (x - lastX) * step / dist;
            lastY += (y - lastY) * step / dist;
            current.points.add(new float[]{lastX, lastY});
            dist -= step;
        }
    }
}
