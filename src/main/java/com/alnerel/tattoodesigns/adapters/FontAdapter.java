/*
 * Backs a font picker list with BaseAdapter, reading everything from the fontNames list. The count
 * and items come from that list, and each position doubles as its id. getView shows the name at a
 * position in the typeface that FontManager returns for that name.
 */
package com.alnerel.tattoodesigns.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.alnerel.tattoodesigns.utils.FontManager;

import java.util.List;

/** Font picker list: each font name written in its own typeface. */
public class FontAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Kept as passed, not copied, so getCount and getView always read the list's current contents.
     */
    private final List<String> fontNames;
    private final FontManager fontManager;

    public FontAdapter(Context context, List<String> fontNames, FontManager fontManager) {
        this.context = context;
        this.fontNames = fontNames;
        this.fontManager = fontManager;
    }

    @Override
    public int getCount() {
        return fontNames.size();
    }

    @Override
    public String getItem(int position) {
        return fontNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; otherwise row_font is inflated, and its root must be
        // a TextView for this cast to hold. Text and typeface are both set on every call, so a
        // recycled row never keeps the previous row's font.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.row_font, parent, false));
        String name = fontNames.get(position);
        row.setText(name);
        row.setTypeface(fontManager.getTypeface(name));
        return row;
    }
}
