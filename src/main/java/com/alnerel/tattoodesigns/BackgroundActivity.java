package com.alnerel.tattoodesigns;

import java.util.ArrayList;

/**
 * Picks a background image from assets/backgrounds; returns its uri as "background_path". The
 * editor passes its current photo ("image_path", else "crop_path") when it has one, and that photo
 * is offered first.
 */
public class BackgroundActivity extends ImagePickerActivity {

    public BackgroundActivity() {
        super(R.string.backgrounds_title, "background_path");
    }

    @Override
    ArrayList<String> items() {
        ArrayList<String> uris = assetUris("backgrounds");
        String photo = getIntent().getStringExtra("image_path");
        if (photo == null || photo.length() == 0) photo = getIntent().getStringExtra("crop_path");
        if (photo != null && photo.length() != 0) {
            uris.add(0, photo.startsWith("http://") || photo.startsWith("https://") ? photo : "file://" + photo);
        }
        return uris;
    }
}
