package com.alnerel.tattoodesigns;

import java.util.ArrayList;

/** Picks a frame image from assets/borders; returns its uri as "border_path". */
public class BorderActivity extends ImagePickerActivity {

    public BorderActivity() {
        super(R.string.borders_title, "border_path");
    }

    @Override
    ArrayList<String> items() {
        // The list order is the sorted asset file names.
        return assetUris("borders");
    }
}
