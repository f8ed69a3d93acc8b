package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's AdSize (banner heights). Never contacts a network.
 */
public enum AdSize {
    BANNER_HEIGHT_50, BANNER_HEIGHT_90
}
