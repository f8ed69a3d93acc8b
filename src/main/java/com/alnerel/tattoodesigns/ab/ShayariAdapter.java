package com.alnerel.tattoodesigns.ab;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.android.objects.ShayariData;

import java.util.ArrayList;

/**
 * Rows of verses: the text (card_view / word_tv pick it) and the buttons favourite (icon and word
 * follow is_favourite), copy, WhatsApp and share. Every clickable view carries its ShayariData.
 */
public class ShayariAdapter extends RecyclerView.Adapter<ShayariAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    private static final int[] CLICKABLE = {R.id.card_view, R.id.word_tv, R.id.favourite_bt,
            R.id.copy_bt, R.id.whatsapp_bt, R.id.share_bt};

    private final ArrayList<ShayariData> items = new ArrayList<>();
    private final Context context;
    private OnItemClickListener listener;

    public ShayariAdapter(Context context) {
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** Shows a copy of the given list (positions index the caller's list). */
    public void setItems(ArrayList<ShayariData> list) {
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
        return new Holder(LayoutInflater.from(context).inflate(R.layout.row_shayari, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        ShayariData data = items.get(position);
        String title = data.title == null ? "" : data.title;
        holder.word.setText(Build.VERSION.SDK_INT >= 24 ? Html.fromHtml(title, 0) : Html.fromHtml(title));
        holder.favourite.setCompoundDrawablesWithIntrinsicBounds(0,
                data.is_favourite ? R.drawable.row_ic_favourite_on : R.drawable.row_ic_favourite_off, 0, 0);
        holder.favourite.setText(data.is_favourite ? R.string.row_favourite_remove : R.string.row_favourite_add);
        for (int id : CLICKABLE) {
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
        final TextView word;
        final TextView favourite;

        Holder(View itemView) {
            super(itemView);
            word = (TextView) itemView.findViewById(R.id.word_tv);
            favourite = (TextView) itemView.findViewById(R.id.favourite_bt);
        }
    }
}
