package com.startapp.android.publish.adsCommon;

/**
 * Stand-in for the StartApp SDK's Ad base class: the ad passed back to listeners. Never contacts
 * a network.
 */
public class Ad {
}
