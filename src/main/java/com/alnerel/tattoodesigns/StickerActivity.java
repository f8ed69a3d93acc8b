package com.alnerel.tattoodesigns;

import java.util.ArrayList;

/** Picks a sticker image from assets/stickers; returns its uri as "sticker_path". */
public class StickerActivity extends ImagePickerActivity {

    public StickerActivity() {
        super(R.string.stickers_title, "sticker_path");
    }

    @Override
    ArrayList<String> items() {
        // An empty or missing folder shows the picker's empty view.
        return assetUris("stickers");
    }
}
