// Stand-in for the support library class android.support.v7.widget.LinearLayoutManager:
// tells the RecyclerView stand-in its orientation and reports which items are in view.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    final int orientation;
    final boolean reverse;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // The orientation is not checked, though the library throws on other values.
        this.orientation = orientation;
        this.reverse = reverseLayout;
    }

    /** The adapter position of the first item (partly) in view, or -1. */
    public int findFirstVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.firstVisible();
    }
}
