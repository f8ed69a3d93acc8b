package com.android.objects;

/** One verse; title may hold HTML. */
public class ShayariData {
    public String id;
    public String title;
    public boolean is_favourite;
}
