package com.android.objects;

/** One verse category ("-999" favourites and "-888" custom text are local entries). */
public class ShayariCategoryData {
    /**
     * Compare ids as strings, e.g. "-999".equals(id), not as numbers.
     */
    public String id;
    public String name;
}
