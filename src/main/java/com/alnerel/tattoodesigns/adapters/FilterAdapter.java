package com.alnerel.tattoodesigns.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The filter strip: one cell per filter name, in the order of filters.json (the row index is the
 * filter id), shown under a filter icon. The cell carries its name as tag.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int id, View view);
    }

    private final ArrayList<String> items = new ArrayList<>();
    private OnItemClickListener listener;

    /** The image loader is not needed: filters have no preview pictures. */
    public FilterAdapter(ImageLoader imageLoader) {
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows a copy of the given names. */
    public void setItems(ArrayList<String> names) {
        items.clear();
        if (names != null) items.addAll(names);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        String item = items.get(position);
        holder.name.setText(item);
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onItemClick(position, view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.filter_name);
        }
    }
}
