package com.alnerel.tattoodesigns.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnerel.tattoodesigns.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The brush strip: one thumbnail per image uri ("assets://MagicBrushThumb/..."); the row index is
 * the brush id. The cell carries its uri as tag.
 */
public class BrushAdapter extends RecyclerView.Adapter<BrushAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int id, View view);
    }

    private final ArrayList<String> items = new ArrayList<>();
    private final ImageLoader imageLoader;
    private OnItemClickListener listener;

    public BrushAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows a copy of the given uris. */
    public void setItems(ArrayList<String> uris) {
        items.clear();
        if (uris != null) items.addAll(uris);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_brush, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        String uri = items.get(position);
        imageLoader.displayImage(uri, holder.thumb);
        holder.itemView.setTag(uri);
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
        final ImageView thumb;

        Holder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView;
        }
    }
}
