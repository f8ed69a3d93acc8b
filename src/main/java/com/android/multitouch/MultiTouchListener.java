package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves, pinch-scales and twist-rotates the touched view: one finger drags it (translation), two
 * fingers scale it by their distance and rotate it by their angle, each part only while enabled.
 * Pointer positions are taken into the parent's coordinates, so the gesture stays steady while the
 * view itself moves, scales and turns under the fingers.
 */
public class MultiTouchListener implements View.OnTouchListener {

    /**
     * Scale is clamped to 0.3..6 of the view's size.
     */
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 6f;

    private final OnViewTouchListener callback;
    private boolean scaleEnabled = true;
    private boolean rotateEnabled = true;
    private boolean translateEnabled = true;

    // Gesture start: the (at most two) tracked pointer ids, their positions and the view's state.
    private int firstId = -1;
    private int secondId = -1;
    private final float[] firstStart = new float[2];
    private final float[] secondStart = new float[2];
    private float startX, startY, startScale, startRotation;

    public MultiTouchListener(OnViewTouchListener callback) {
        this.callback = callback;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public boolean isRotateEnabled() {
        return rotateEnabled;
    }

    public void setRotateEnabled(boolean enabled) {
        rotateEnabled = enabled;
    }

    public boolean isTranslateEnabled() {
        return translateEnabled;
    }

    public void setTranslateEnabled(boolean enabled) {
        translateEnabled = enabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The callback sees every event first, whatever parts are enabled.
        if (callback != null) {
            callback.onViewTouch(view, event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Any finger landing restarts from the view's current state, so the view does not
                // jump when the finger count changes.
                begin(view, event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // On ACTION_POINTER_UP the leaving pointer is still in the event, so it is skipped
                // by index.
                begin(view, event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                move(view, event);
                break;
            default:
                // UP, CANCEL and other actions end the gesture. Moves are ignored until the next
                // down.
                firstId = secondId = -1;
                break;
        }
        return true;
    }

    /** Starts a new gesture from the view's current state and the first two pointers except skip. */
    private void begin(View view, MotionEvent event, int skip) {
        firstId = secondId = -1;
        // Stops after two pointers. A third finger and later ones are not tracked.
        for (int i = 0; i < event.getPointerCount() && secondId < 0; i++) {
            if (i == skip) {
                continue;
            }
            if (firstId < 0) {
                firstId = event.getPointerId(i);
                toParent(view, event, i, firstStart);
            } else {
                secondId = event.getPointerId(i);
                toParent(view, event, i, secondStart);
            }
        }
        startX = view.getTranslationX();
        startY = view.getTranslationY();
        startScale = view.getScaleX();
        startRotation = view.getRotation();
    }

    private void move(View view, MotionEvent event) {
        // Ids are turned into indices on every move because indices shift as fingers come and go.
        int first = firstId < 0 ? -1 : event.findPointerIndex(firstId);
        if (first < 0) {
            return;
        }
        float[] p1 = new float[2];
        toParent(view, event, first, p1);
        int second = secondId < 0 ? -1 : event.findPointerIndex(secondId);
        if (second < 0) {
            if (translateEnabled) {
                view.setTranslationX(startX + p1[0] - firstStart[0]);
                view.setTranslationY(startY + p1[1] - firstStart[1]);
            }
            return;
        }
        float[] p2 = new float[2];
        toParent(view, event, second, p2);
        if (translateEnabled) {
            // Translation follows the midpoint. Both fingers moving 10 px right moves the view 10
            // px right.
            view.setTranslationX(startX + (p1[0] + p2[0] - firstStart[0] - secondStart[0]) / 2f);
            view.setTranslationY(startY + (p1[1] + p2[1] - firstStart[1] - secondStart[1]) / 2f);
        }
        float startSpan = span(firstStart, secondStart);
        // Skipped when both fingers started on one spot, which would divide by zero. A span going
        // from 100 to 150 at startScale 1 gives 1.5.
        if (scaleEnabled && startSpan > 0f) {
            float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * span(p1, p2) / startSpan));
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        if (rotateEnabled) {
            // Adds the change in the line's angle: 0° to 30° turns the view 30° more. A jump of
            // 360 across ±180 looks the same on screen.
            view.setRotation(startRotation + angle(p1, p2) - angle(firstStart, secondStart));
        }
    }

    /** Pointer index's position in the parent's coordinates (through the view's own transform). */
    private static void toParent(View view, MotionEvent event, int index, float[] out) {
        out[0] = event.getX(index);
        out[1] = event.getY(index);
        // getMatrix holds the view's translation, scale and rotation but not its layout position.
        // getLeft/getTop add that position.
        view.getMatrix().mapPoints(out);
        out[0] += view.getLeft();
        out[1] += view.getTop();
    }

    private static float span(float[] a, float[] b) {
        return (float) Math.hypot(b[0] - a[0], b[1] - a[1]);
    }

    private static float angle(float[] a, float[] b) {
        return (float) Math.toDegrees(Math.atan2(b[1] - a[1], b[0] - a[0]));
    }
}
