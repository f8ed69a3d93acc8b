package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Facebook Audience Network SDK's NativeAdView template renderer: renders a
 * loaded native ad as an empty view. Never contacts a network.
 */
public class NativeAdView {
    /** Template heights. */
    public enum Type { HEIGHT_100 }

    public static View render(Context context, NativeAd nativeAd, Type type) {
        return new FrameLayout(context);
    }
}
