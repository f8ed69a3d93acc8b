package com.alnerel.tattoodesigns.ab;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.android.objects.ShayariCategoryData;

import java.util.ArrayList;

/** Rows of verse category names; the row is clicked and carries its ShayariCategoryData. */
public class ShayariCategoryAdapter extends RecyclerView.Adapter<ShayariCategoryAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    private final ArrayList<ShayariCategoryData> items = new ArrayList<>();
    private final Context context;
    private OnItemClickListener listener;

    public ShayariCategoryAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows a copy of the given list. */
    public void setItems(ArrayList<ShayariCategoryData> list) {
        items.clear();
        if (list != null) items.addAll(list);
        notifyDataSetChanged();
    }

    public void setData(ArrayList<ShayariCategoryData> list) {
        setItems(list);
    }

    public void release() {
        items.clear();
        notifyDataSetChanged();
    }

    public void clear() {
        release();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_shayari_category, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        ShayariCategoryData data = items.get(position);
        holder.name.setText(data.name);
        holder.itemView.setTag(data);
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
            name = (TextView) itemView.findViewById(R.id.category_name);
        }
    }
}
