/*
 * Holds a one-time snapshot of a list's size and scroll position, taken in from(); later scrolling
 * does not change it.
 */
package com.alnerel.tattoodesigns.aa;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Item count and first visible position of a list laid out by a LinearLayoutManager.
 */
public class ScrollState {
    private final int totalItems;
    private final int firstVisibleItem;

    private ScrollState(int totalItems, int firstVisibleItem) {
        this.totalItems = totalItems;
        this.firstVisibleItem = firstVisibleItem;
    }

    public static ScrollState from(RecyclerView recyclerView) {
        // The cast requires a LinearLayoutManager or a subclass of it; any other layout manager
        // throws ClassCastException.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        return new ScrollState(manager.getItemCount(), manager.findFirstVisibleItemPosition());
    }

    public int getTotalItems() {
        return totalItems;
    }

    public int getFirstVisibleItem() {
        return firstVisibleItem;
    }
}
