package com.alnerel.tattoodesigns.ab;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnerel.tattoodesigns.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Rows of saved images (file paths): the picture and the buttons send, share, WhatsApp,
 * Instagram, set-as and delete. Every button carries the path as tag.
 */
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    private static final int[] BUTTONS = {R.id.iv_send, R.id.facebookShareImage, R.id.shareForWhatsApp,
            R.id.shareForInstagram, R.id.setAsImage, R.id.deleteImage};

    private final ArrayList<String> items = new ArrayList<>();
    private final ImageLoader imageLoader;
    private OnItemClickListener listener;

    public ImageAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows a copy of the given paths. */
    public void setItems(ArrayList<String> paths) {
        items.clear();
        if (paths != null) items.addAll(paths);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_album_image, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        String path = items.get(position);
        // Keyed by the plain path, as the album evicts it from the caches on delete.
        imageLoader.displayImage(path, holder.image);
        for (int id : BUTTONS) {
            View v = holder.itemView.findViewById(id);
            v.setTag(path);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) listener.onItemClick(position, view);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;

        Holder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.album_image);
        }
    }
}
