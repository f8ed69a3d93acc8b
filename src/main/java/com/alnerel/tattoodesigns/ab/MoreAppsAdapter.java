/*
 * bind() fills one RowAdapter row from a MoreAppData and hands the row itself to clickable(). The
 * base class then tags the row with the item and routes its click to clicked(), which forwards to
 * the listener from setOnAppClickListener.
 */
package com.alnerel.tattoodesigns.ab;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnerel.tattoodesigns.R;
import com.android.objects.MoreAppData;
import com.nostra13.universalimageloader.core.ImageLoader;

/** The "more apps" strip: icon and name of each app; the whole cell is clicked, tag MoreAppData. */
public class MoreAppsAdapter extends RowAdapter<MoreAppData> {

    public interface OnAppClickListener {
        void onAppClick(int position, View view);
    }

    private final ImageLoader imageLoader;
    private OnAppClickListener listener;

    public MoreAppsAdapter(ImageLoader imageLoader) {
        super(R.layout.row_more_app);
        this.imageLoader = imageLoader;
    }

    public void setOnAppClickListener(OnAppClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(View row, MoreAppData app, int position) {
        ((TextView) row.findViewById(R.id.more_app_name)).setText(app.name);
        imageLoader.displayImage(app.icon, (ImageView) row.findViewById(R.id.more_app_icon));
        // The position is fixed when the row is bound, so a click reports the position from that
        // bind.
        clickable(position, app, row);
    }

    @Override
    protected void clicked(int position, View view) {
        // Clicks made before any listener is set are dropped.
        if (listener != null) listener.onAppClick(position, view);
    }
}
