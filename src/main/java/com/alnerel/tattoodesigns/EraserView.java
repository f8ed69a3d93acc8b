/*
 * Keeps an editable copy of the photo, draws it scaled to fit the view, and turns touches into
 * clearing strokes on that copy. setBitmap must run before touches do anything, and the owning
 * screen reads the edited bitmap back through getBitmap.
 */
package com.alnerel.tattoodesigns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The eraser screen's picture: a mutable copy of the photo fitted into the view; finger strokes
 * (about 40 screen pixels wide) clear it to transparency, showing the view's background there.
 */
public class EraserView extends View {

    private static final float STROKE = 40;

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private final RectF frame = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scale = 1, lastX, lastY;

    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // CLEAR mode writes zero alpha wherever the stroke covers instead of painting a colour;
        // round caps and joins turn a single tap's drawPoint into a round dot.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraser.setStyle(Paint.Style.STROKE);
        eraser.setStrokeCap(Paint.Cap.ROUND);
        eraser.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Shows an ARGB_8888 mutable copy of the photo, which the strokes then erase. */
    public void setBitmap(Bitmap photo) {
        // The copy is made mutable because a Canvas can only draw into a mutable bitmap, and the
        // photo passed in is left as it was.
        bitmap = photo.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.setHasAlpha(true);
        bitmapCanvas = new Canvas(bitmap);
        invalidate();
    }

    /** The erased picture. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    private void fit() {
        scale = PhotoToolActivity.fit(bitmap, this, frame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        fit();
        canvas.drawBitmap(bitmap, null, frame, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return false;
        fit();
        // Touches are mapped into photo pixels. Dividing the stroke width by scale keeps it 40
        // view pixels wide on screen: at scale 0.5 the stroke is 80 pixels wide in the photo.
        float x = (event.getX() - frame.left) / scale, y = (event.getY() - frame.top) / scale;
        eraser.setStrokeWidth(STROKE / scale);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                bitmapCanvas.drawPoint(x, y, eraser);
                break;
            case MotionEvent.ACTION_MOVE:
                bitmapCanvas.drawLine(lastX, lastY, x, y, eraser);
                break;
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
