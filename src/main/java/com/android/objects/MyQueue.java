package com.android.objects;

/** A pending download of an idea image and what to do with it afterwards (share_type 0..5). */
public class MyQueue {
    public ImageData photo;
    /**
     * Picks the follow-up action once photo has downloaded.
     */
    public int share_type;
}
