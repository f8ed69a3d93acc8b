package com.alnerel.tattoodesigns.adapters;

import android.view.View;
import android.widget.ImageView;

import com.alnerel.tattoodesigns.R;
import com.alnerel.tattoodesigns.ab.RowAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The brush strip: one thumbnail per image uri ("assets://MagicBrushThumb/..."); the row index is
 * the brush id. The cell carries its uri as tag.
 */
public class BrushAdapter extends RowAdapter<String> {

    /**
     * id is the row index, which is also the brush id, so the order of the uris fixes the ids.
     */
    public interface OnItemClickListener {
        void onItemClick(int id, View view);
    }

    private final ImageLoader imageLoader;
    private OnItemClickListener listener;

    public BrushAdapter(ImageLoader imageLoader) {
        super(R.layout.row_brush);
        this.imageLoader = imageLoader;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(View row, String uri, int position) {
        // The row layout's root must be an ImageView, since the whole cell is the thumbnail.
        imageLoader.displayImage(uri, (ImageView) row);
        clickable(position, uri, row);
    }

    @Override
    protected void clicked(int position, View view) {
        // Clicks are dropped until a listener is set.
        if (listener != null) listener.onItemClick(position, view);
    }
}
