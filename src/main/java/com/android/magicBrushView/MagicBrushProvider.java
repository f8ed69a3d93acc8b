package com.android.magicBrushView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/**
 * The 25 magic brushes: brush i is the asset "MagicBrushThumb/icon_brush(i+1).png", scaled to a
 * stamp of STAMP_DP that MagicBrushView repeats along the finger's path.
 */
public class MagicBrushProvider {

    private static final int BRUSH_COUNT = 25;
    private static final int STAMP_DP = 36;

    private final int size; // stamp width in pixels
    private final Bitmap[] brushes = new Bitmap[BRUSH_COUNT];

    public MagicBrushProvider(Context context) {
        // Example: at density 2 a stamp is 72 px wide.
        size = (int) (STAMP_DP * context.getResources().getDisplayMetrics().density);
    }

    /** Loads every brush stamp; a brush whose asset cannot be read stays null. */
    public MagicBrushProvider init(Context context) {
        for (int i = 0; i < BRUSH_COUNT; i++) {
            try {
                // Asset names are 1-based: index 0 reads icon_brush1.png.
                InputStream in = context.getAssets().open("MagicBrushThumb/icon_brush" + (i + 1) + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (bitmap != null) {
                    // The height keeps the aspect ratio and is at least 1 px. A 100x50 image at
                    // size 72 gives a 72x36 stamp.
                    int h = Math.max(1, size * bitmap.getHeight() / bitmap.getWidth());
                    brushes[i] = Bitmap.createScaledBitmap(bitmap, size, h, true);
                }
            } catch (Exception e) {
                Log.e("MagicBrushProvider", "brush " + (i + 1), e);
            }
        }
        return this;
    }

    /** The stamp bitmap of brush {@code index} (0..24), or null if it could not be loaded. */
    public Bitmap getBrush(Context context, int index) {
        // Out of range gives null, the same as a failed load or a call before init().
        return index >= 0 && index < BRUSH_COUNT ? brushes[index] : null;
    }
}
