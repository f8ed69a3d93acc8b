package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK's Ad type (the SDK cannot be had): the ad passed
 * back to listeners. Never contacts a network.
 */
public interface Ad {
}
