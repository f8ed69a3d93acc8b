package com.alnerel.tattoodesigns;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Erases parts of the "image_uri" photo to transparency by finger strokes; Done returns the result
 * (a PNG in files/erase) as both "erase_path" and "image_path", so later tools start from it.
 */
public class EraserActivity extends PhotoToolActivity {

    private EraserView eraserView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);
        eraserView = (EraserView) findViewById(R.id.eraser_view);
        bindButtons(R.id.eraser_back, R.id.eraser_done);
        loadPhoto();
    }

    @Override
    void onPhotoLoaded(Bitmap photo) {
        eraserView.setBitmap(photo);
    }

    @Override
    void onDone() {
        Bitmap picture = eraserView.getBitmap();
        if (picture == null) return; // still loading
        // "image_path" is among the keys, so it replaces the original that finishWithPicture puts
        // there, and later tools start from the erased picture.
        finishWithPicture(picture, "erase", "erase_path", "image_path");
    }
}
