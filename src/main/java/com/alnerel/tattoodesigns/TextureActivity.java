package com.alnerel.tattoodesigns;

import java.util.ArrayList;

/** Picks a text texture from assets/textures; returns its uri as "texture_path". */
public class TextureActivity extends ImagePickerActivity {

    public TextureActivity() {
        super(R.string.textures_title, "texture_path");
    }

    @Override
    ArrayList<String> items() {
        // Textures are listed by sorted asset file name.
        return assetUris("textures");
    }
}
