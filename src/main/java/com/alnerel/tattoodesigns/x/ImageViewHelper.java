package com.alnerel.tattoodesigns.x;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

/**
 * Pinch-zoom (1x to 4x) and drag for a preview ImageView. The image starts in the chosen scale
 * type; the first pinch switches the view to a matrix taken from that fit.
 */
public class ImageViewHelper implements View.OnTouchListener {
    /**
     * Zoom is relative to the fitted image: 1 is the scale-type fit, 4 is four times that.
     */
    private static final float MAX_ZOOM = 4f;
    private final ImageView imageView;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    private float zoom = 1f;
    private float lastX, lastY;

    public ImageViewHelper(ImageView imageView) {
        this.imageView = imageView;
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The factor is clamped so zoom stays within 1..4. At zoom 3 with a pinch
                        // factor of 2, factor = min(2, 4/3) = 1.33, and zoom ends at 4.
                        float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                        // Must run before postScale so the scaling starts from the current fit,
                        // not from an identity matrix.
                        useMatrix();
                        zoom *= factor;
                        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        ImageViewHelper.this.imageView.setImageMatrix(matrix);
                        return true;
                    }
                });
        imageView.setOnTouchListener(this);
    }

    /** The scale type the image shows in when not zoomed. */
    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        imageView.setScaleType(scaleType);
    }

    /** Drops any zoom and pan and shows the image in its scale type again. */
    public void resetState() {
        // The matrix is reset before the scale type is set back, so the next pinch copies a fresh
        // fit.
        zoom = 1f;
        matrix.reset();
        imageView.setImageMatrix(matrix);
        imageView.setScaleType(scaleType);
    }

    /** A short fade and grow-in of the view. */
    public void startAnimation() {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.addAnimation(new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.setDuration(300);
        imageView.startAnimation(set);
    }

    private void useMatrix() {
        if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
            // Copies the matrix the scale type produced, so switching to MATRIX does not make the
            // image jump.
            matrix.set(imageView.getImageMatrix());
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector gets every event, including the kinds the switch below ignores.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning only while zoomed in, with one finger, and with no pinch in progress.
                if (zoom > 1f && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    imageView.setImageMatrix(matrix);
                }
                // Updated even when no pan happens, so the next drag step starts from the finger's
                // real position.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on screen goes on dragging from where it is
                int rest = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(rest);
                lastY = event.getY(rest);
                break;
        }
        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }
}
