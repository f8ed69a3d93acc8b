package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdSize (banner sizes). Never contacts a network.
 */
public enum AdSize {
    /**
     * Plain names with no width or height, unlike the SDK's AdSize class, whose sizes carry their
     * dimensions.
     */
    BANNER, SMART_BANNER
}
