package com.alnerel.tattoodesigns.ab;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A list adapter over a copy of the caller's items, one row layout per item. Subclasses fill a
 * row in bind() and get the clicks of the views they made clickable in clicked().
 */
public abstract class RowAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter keeps its own list, so later changes to the caller's list show only after
     * setItems is called again.
     */
    private final ArrayList<T> items = new ArrayList<>();
    private final int layout;

    protected RowAdapter(int layout) {
        this.layout = layout;
    }

    /** Shows a copy of the given list (positions index the caller's list). */
    public void setItems(ArrayList<T> list) {
        items.clear();
        // A null list leaves the adapter empty.
        if (list != null) items.addAll(list);
        // A full refresh rebinds every row, which keeps the positions captured in click listeners
        // current.
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Anonymous because ViewHolder is abstract. attachToRoot is false since RecyclerView adds
        // the view itself.
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are recycled, so bind must set every piece of view state each time, not only the
        // parts that differ.
        bind(holder.itemView, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Fills the row view with the item at the position. */
    protected abstract void bind(View row, T item, int position);

    /** Tags each view with the item; a click on one calls clicked(position, view). */
    protected void clickable(final int position, Object tag, View... views) {
        for (View v : views) {
            // Tag and listener are replaced on each bind, so a recycled view always carries its
            // current item.
            v.setTag(tag);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clicked(position, view);
                }
            });
        }
    }

    /** A view made clickable for the row at the position was clicked. */
    protected abstract void clicked(int position, View view);
}
