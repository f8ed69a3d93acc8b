package com.android.customkeyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;

/** The in-app keyboard view; can slide itself into sight. */
public class CustomKeyboardView extends KeyboardView {

    public CustomKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Makes the keyboard visible and plays {@code animation} on it. */
    public void showWithAnimation(Animation animation) {
        // The view is made visible first so the animation is seen. A hidden view does not show it.
        setVisibility(View.VISIBLE);
        startAnimation(animation);
    }
}
