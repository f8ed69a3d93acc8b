package com.alnerel.tattoodesigns.ab;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.android.objects.ShayariData;

/**
 * Rows of verses: the text (card_view / word_tv pick it) and the buttons favourite (icon and word
 * follow is_favourite), copy, WhatsApp and share. Every clickable view carries its ShayariData.
 */
public class ShayariAdapter extends RowAdapter<ShayariData> {

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    private static final int[] CLICKABLE = {R.id.card_view, R.id.word_tv, R.id.favourite_bt,
            R.id.copy_bt, R.id.whatsapp_bt, R.id.share_bt};

    private OnItemClickListener listener;

    /** Rows inflate from the list's own context (the same activity). */
    public ShayariAdapter(Context context) {
        super(R.layout.row_shayari);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void release() {
        clear();
    }

    @Override
    protected void bind(View row, ShayariData data, int position) {
        String title = data.title == null ? "" : data.title;
        ((TextView) row.findViewById(R.id.word_tv)).setText(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(title));
        TextView favourite = (TextView) row.findViewById(R.id.favourite_bt);
        // The second argument places the icon above the text.
        favourite.setCompoundDrawablesWithIntrinsicBounds(0,
                data.is_favourite ? R.drawable.row_ic_favourite_on : R.drawable.row_ic_favourite_off, 0, 0);
        // Icon and word are both set on every bind, since a recycled row may hold the other state.
        favourite.setText(data.is_favourite ? R.string.row_favourite_remove : R.string.row_favourite_add);
        // Each clickable view's tag is the ShayariData, so the listener reads the item from
        // view.getTag().
        for (int id : CLICKABLE) clickable(position, data, row.findViewById(id));
    }

    @Override
    protected void clicked(int position, View view) {
        // Clicks before a listener is set are dropped.
        if (listener != null) listener.onItemClick(position, view);
    }
}
