package com.alnerel.tattoodesigns.ab;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alnerel.tattoodesigns.R;
import com.android.objects.ImageData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Rows of idea images: the thumbnail (tap = preview) and the buttons use, download, share,
 * WhatsApp and set-as. Every clickable view carries its ImageData as tag.
 */
public class IdeasAdapter extends RecyclerView.Adapter<IdeasAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position, View v);
    }

    private static final int[] BUTTONS = {R.id.previewButton, R.id.selectButton, R.id.shareButton,
            R.id.moreButton, R.id.whatsappButton, R.id.contextButton};

    private final ArrayList<ImageData> items = new ArrayList<>();
    private final Context context;
    private final ImageLoader imageLoader;
    private OnItemClickListener listener;

    public IdeasAdapter(Context context, ImageLoader imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows a copy of the given list. */
    public void setItems(ArrayList<ImageData> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public void release() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_idea, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        ImageData data = items.get(position);
        String uri = data.thumb != null && data.thumb.length() > 0 ? data.thumb : data.image;
        imageLoader.displayImage(uri, holder.thumb);
        for (int id : BUTTONS) {
            View v = holder.itemView.findViewById(id);
            v.setTag(data);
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
        final ImageView thumb;

        Holder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.previewButton);
        }
    }
}
