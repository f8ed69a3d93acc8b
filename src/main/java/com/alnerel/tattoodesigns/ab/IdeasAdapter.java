package com.alnerel.tattoodesigns.ab;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.alnerel.tattoodesigns.R;
import com.android.objects.ImageData;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Rows of idea images: the thumbnail (tap = preview) and the buttons use, download, share,
 * WhatsApp and set-as. Every clickable view carries its ImageData as tag.
 */
public class IdeasAdapter extends RowAdapter<ImageData> {

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    /**
     * Every id must exist in row_idea. A missing one makes findViewById return null, and tagging
     * it throws.
     */
    private static final int[] BUTTONS = {R.id.previewButton, R.id.selectButton, R.id.shareButton,
            R.id.moreButton, R.id.whatsappButton, R.id.contextButton};

    private final ImageLoader imageLoader;
    private OnItemClickListener listener;

    /** Rows inflate from the list's own context (the same activity). */
    public IdeasAdapter(Context context, ImageLoader imageLoader) {
        // The context is not kept; rows inflate from the parent's context.
        super(R.layout.row_idea);
        this.imageLoader = imageLoader;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void release() {
        clear();
    }

    @Override
    protected void bind(View row, ImageData data, int position) {
        // A null or empty thumbnail falls back to the full image URL.
        String uri = data.thumb != null && data.thumb.length() > 0 ? data.thumb : data.image;
        imageLoader.displayImage(uri, (ImageView) row.findViewById(R.id.previewButton));
        // Each view's tag is the ImageData, so the listener reads the item from view.getTag().
        for (int id : BUTTONS) clickable(position, data, row.findViewById(id));
    }

    @Override
    protected void clicked(int position, View view) {
        // Clicks before a listener is set are dropped.
        if (listener != null) listener.onItemClick(position, view);
    }
}
