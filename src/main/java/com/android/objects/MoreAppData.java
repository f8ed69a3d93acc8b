package com.android.objects;

/** One app of the "more apps" strip. */
public class MoreAppData {
    /**
     * Plain public fields, filled by the JSON mapper.
     */
    public String package_name;
    public String name;
    /** Icon URL. */
    public String icon;
}
