package com.alnerel.tattoodesigns.ab;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.android.objects.MoreAppData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/** The "more apps" strip: icon and name of each app; the whole cell is clicked, tag MoreAppData. */
public class MoreAppsAdapter extends RecyclerView.Adapter<MoreAppsAdapter.Holder> {

    public interface OnAppClickListener {
        void onAppClick(int position, View view);
    }

    private final ArrayList<MoreAppData> items = new ArrayList<>();
    private final ImageLoader imageLoader;
    private OnAppClickListener listener;

    public MoreAppsAdapter(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public void setOnAppClickListener(OnAppClickListener listener) {
        this.listener = listener;
    }

    /** Shows a copy of the given list. */
    public void setItems(ArrayList<MoreAppData> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_more_app, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        MoreAppData app = items.get(position);
        holder.name.setText(app.name);
        imageLoader.displayImage(app.icon, holder.icon);
        holder.itemView.setTag(app);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onAppClick(position, view);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.more_app_icon);
            name = (TextView) itemView.findViewById(R.id.more_app_name);
        }
    }
}
