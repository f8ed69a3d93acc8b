package com.alnerel.tattoodesigns;

import java.util.ArrayList;

/** Picks a tattoo image from assets/tattoos; returns its uri as "tattoos_path". */
public class TattoosActivity extends ImagePickerActivity {

    public TattoosActivity() {
        super(R.string.tattoos_title, "tattoos_path");
    }

    @Override
    ArrayList<String> items() {
        // The result key "tattoos_path" is plural, unlike the other pickers' keys.
        return assetUris("tattoos");
    }
}
