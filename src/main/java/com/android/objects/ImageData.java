package com.android.objects;

/** One idea image from the backend: id, name, full image URL and thumbnail URL. */
public class ImageData {
    public String id;
    public String name;
    /**
     * The full image URL. It is both the download URL and the name under which a cached copy is
     * looked up.
     */
    public String image;
    public String thumb;
}
