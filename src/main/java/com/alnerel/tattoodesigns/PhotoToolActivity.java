package com.alnerel.tattoodesigns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.view.View;

import com.alnerel.tattoodesigns.aa.Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shared part of the crop and eraser screens. The photo is the "image_uri" extra: a file path, or
 * an http(s) address (a body-part photo) loaded through the image loader; either is scaled down
 * to at most 2048 pixels a side. Done writes the edited picture as a PNG into the app's files
 * directory and returns its path together with an "image_path" (see finishWithPicture).
 */
abstract class PhotoToolActivity extends AdActivity implements View.OnClickListener {

    static final int MAX_SIZE = 2048;

    /**
     * The original "image_uri". It is returned as "image_path" unless one of the result keys
     * replaces it.
     */
    String imageUri;
    private int doneId;

    /** Shows the loaded photo. */
    abstract void onPhotoLoaded(Bitmap photo);

    /** Done was tapped. */
    abstract void onDone();

    /** Back finishes with no result, Done calls onDone(). */
    void bindButtons(int backId, int doneId) {
        this.doneId = doneId;
        findViewById(backId).setOnClickListener(this);
        findViewById(doneId).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == doneId) {
            onDone();
        } else {
            finish();
        }
    }

    /** Loads the "image_uri" photo; finishes with no result when it is missing or unreadable. */
    void loadPhoto() {
        imageUri = getIntent().getStringExtra("image_uri");
        if (imageUri == null || imageUri.length() == 0) {
            // There is nothing to edit, so the screen finishes without setResult and the caller
            // gets RESULT_CANCELED.
            finish();
        } else if (imageUri.startsWith("http://") || imageUri.startsWith("https://")) {
            // Web photos load asynchronously. Until onLoadingComplete the view has no bitmap and
            // Done returns early.
            ImageLoader.getInstance().loadImage(imageUri, new ImageSize(MAX_SIZE, MAX_SIZE), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                    show(bitmap);
                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason failReason) {
                    finish();
                }
            });
        } else {
            // File paths are decoded synchronously, on the calling thread.
            show(decodeFile(imageUri));
        }
    }

    private void show(Bitmap photo) {
        if (photo == null) {
            finish();
        } else {
            onPhotoLoaded(photo);
        }
    }

    /** Places the bitmap centred in the view at the largest scale that fits; returns that scale. */
    static float fit(Bitmap bitmap, View view, RectF frame) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The smaller ratio makes the whole bitmap fit. A 2000×1000 photo in a 1000×1000 view
        // gives scale 0.5 and a frame from (0, 250) to (1000, 750).
        float scale = Math.min((float) view.getWidth() / w, (float) view.getHeight() / h);
        float left = (view.getWidth() - w * scale) / 2, top = (view.getHeight() - h * scale) / 2;
        frame.set(left, top, left + w * scale, top + h * scale);
        return scale;
    }

    /** Decodes a file with the power-of-two sample size that fits it into MAX_SIZE, or null. */
    static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        // The bounds pass decodes no pixels. A size of 0 or less means the file is missing or not
        // an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;
        int sample = 1;
        // Doubles until both sides fit. A 5000×3000 photo needs sample 4 (1250×750), since sample
        // 2 still gives 2500.
        while (options.outWidth / sample > MAX_SIZE || options.outHeight / sample > MAX_SIZE) {
            sample *= 2;
        }
        // Fresh Options, so that inJustDecodeBounds is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return decode(path, options);
    }

    /** BitmapFactory.decodeStream on the file (a missing file gives null). */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try {
            // The stream is closed in finally. Any IOException, including a missing file, gives
            // null.
            InputStream in = new BufferedInputStream(new FileInputStream(path));
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the picture as files/&lt;dirName&gt;/&lt;dirName&gt;_&lt;time&gt;.png (a new name each time, so the
     * image loader never shows an older picture from its cache) and finishes with RESULT_OK, the
     * original path as "image_path" and the file's path under each key ("image_path" among the
     * keys replaces the original).
     */
    void finishWithPicture(Bitmap picture, String dirName, String... keys) {
        try {
            File dir = new File(getFilesDir(), dirName);
            dir.mkdirs();
            File file = new File(dir, dirName + "_" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The quality value is ignored for PNG. PNG keeps the transparency the eraser
                // produces.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            Intent data = new Intent();
            // Put before the keys, so a key named "image_path" overwrites the original.
            data.putExtra("image_path", imageUri);
            for (String key : keys) {
                data.putExtra(key, file.getAbsolutePath());
            }
            setResult(RESULT_OK, data);
        } catch (IOException e) {
            // A write failure is logged and the screen finishes with no result set.
            Logger.error(e);
        }
        finish();
    }
}
