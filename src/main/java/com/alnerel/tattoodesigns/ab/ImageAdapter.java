package com.alnerel.tattoodesigns.ab;

import android.view.View;
import android.widget.ImageView;

import com.alnerel.tattoodesigns.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Rows of saved images (file paths): the picture and the buttons send, share, WhatsApp,
 * Instagram, set-as and delete. Every button carries the path as tag.
 */
public class ImageAdapter extends RowAdapter<String> {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    /**
     * Every id must exist in row_album_image, or findViewById returns null and tagging it throws.
     */
    private static final int[] BUTTONS = {R.id.iv_send, R.id.facebookShareImage, R.id.shareForWhatsApp,
            R.id.shareForInstagram, R.id.setAsImage, R.id.deleteImage};

    private final ImageLoader imageLoader;
    private OnItemClickListener listener;

    public ImageAdapter(ImageLoader imageLoader) {
        super(R.layout.row_album_image);
        this.imageLoader = imageLoader;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(View row, String path, int position) {
        // Keyed by the plain path, as the album evicts it from the caches on delete.
        imageLoader.displayImage(path, (ImageView) row.findViewById(R.id.album_image));
        // Each button's tag is the path string itself.
        for (int id : BUTTONS) clickable(position, path, row.findViewById(id));
    }

    @Override
    protected void clicked(int position, View view) {
        // Clicks before a listener is set are dropped.
        if (listener != null) listener.onItemClick(position, view);
    }
}
