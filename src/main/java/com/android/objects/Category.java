package com.android.objects;

import java.util.List;

/** Backend answer for one page of idea images. */
public class Category {
    /**
     * Taken as the backend sends it. Nothing in this class checks it.
     */
    public int statuscode;
    public List<ImageData> imageData;
    /** Total number of images in the category, as the backend sends it. */
    public String total_count;
}
