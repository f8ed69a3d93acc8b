package com.startapp.android.publish.adsCommon;

/**
 * Stand-in for the StartApp SDK's VideoListener (rewarded video watched to the end). Never
 * contacts a network.
 */
public interface VideoListener {
    void onVideoCompleted();
}
