package com.alnerel.tattoodesigns.adapters;

import android.view.View;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.alnerel.tattoodesigns.ab.RowAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The filter strip: one cell per filter name, in the order of filters.json (the row index is the
 * filter id), shown under a filter icon. The cell carries its name as tag.
 */
public class FilterAdapter extends RowAdapter<String> {

    /**
     * id is the row index, so reordering filters.json changes the id of every filter after the
     * move.
     */
    public interface OnItemClickListener {
        void onItemClick(int id, View view);
    }

    private OnItemClickListener listener;

    /** The image loader is not needed: filters have no preview pictures. */
    public FilterAdapter(ImageLoader imageLoader) {
        super(R.layout.row_filter);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The row layout must hold a TextView with id filter_name.
     */
    @Override
    protected void bind(View row, String name, int position) {
        ((TextView) row.findViewById(R.id.filter_name)).setText(name);
        clickable(position, name, row);
    }

    @Override
    protected void clicked(int position, View view) {
        // Clicks are dropped until a listener is set.
        if (listener != null) listener.onItemClick(position, view);
    }
}
