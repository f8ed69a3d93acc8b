/*
 * Shows verse category names as list rows on top of RowAdapter. setData hands the list to
 * setItems, and release empties it through clear. bind writes each name into the row's
 * category_name text and registers the row with clickable. clicked passes a row click on to the
 * single listener, if one is set.
 */
package com.alnerel.tattoodesigns.ab;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.android.objects.ShayariCategoryData;

import java.util.ArrayList;

/** Rows of verse category names; the row is clicked and carries its ShayariCategoryData. */
public class ShayariCategoryAdapter extends RowAdapter<ShayariCategoryData> {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    /**
     * Only one listener is kept: setting another replaces it, and setting null stops clicks from
     * being passed on.
     */
    private OnItemClickListener listener;

    /** Rows inflate from the list's own context (the same activity). */
    public ShayariCategoryAdapter(Context context) {
        // The context argument is neither stored nor used; only the row layout is passed up to
        // RowAdapter.
        super(R.layout.row_shayari_category);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<ShayariCategoryData> list) {
        setItems(list);
    }

    public void release() {
        clear();
    }

    @Override
    protected void bind(View row, ShayariCategoryData data, int position) {
        ((TextView) row.findViewById(R.id.category_name)).setText(data.name);
        clickable(position, data, row);
    }

    @Override
    protected void clicked(int position, View view) {
        // With no listener set, the click is simply dropped.
        if (listener != null) listener.onItemClick(position, view);
    }
}
