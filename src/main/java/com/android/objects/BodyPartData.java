package com.android.objects;

/** One body-part photo listed under "body_parts" in the meta data. */
public class BodyPartData {
    /**
     * Kept as the string given in the meta data.
     */
    public String id;
    public String name;
    /** Image URL. */
    public String image;
}
