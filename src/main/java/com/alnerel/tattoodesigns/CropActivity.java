package com.alnerel.tattoodesigns;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

/**
 * Crops the "image_uri" photo: the crop box starts as the whole photo; Done returns the boxed part
 * as "crop_path" (a PNG in files/crop) with "image_path" = the original path.
 */
public class CropActivity extends PhotoToolActivity {

    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        cropView = (CropView) findViewById(R.id.crop_view);
        bindButtons(R.id.crop_back, R.id.crop_done);
        // Runs after the view is bound, because a file path is decoded at once and onPhotoLoaded
        // is called before this returns.
        loadPhoto();
    }

    @Override
    void onPhotoLoaded(Bitmap photo) {
        cropView.setBitmap(photo);
    }

    @Override
    void onDone() {
        Bitmap photo = cropView.getBitmap();
        if (photo == null) return; // still loading
        Rect box = cropView.getCropRect();
        // getCropRect keeps the box inside the photo and at least one pixel a side, so
        // createBitmap gets a valid rectangle.
        finishWithPicture(Bitmap.createBitmap(photo, box.left, box.top, box.width(), box.height()), "crop", "crop_path");
    }
}
