package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Told about every touch event a {@link MultiTouchListener} receives, before the gesture is applied.
 */
public interface OnViewTouchListener {

    /**
     * Gets every event, even when translate, scale and rotate are all off.
     */
    void onViewTouch(View view, MotionEvent event);
}
