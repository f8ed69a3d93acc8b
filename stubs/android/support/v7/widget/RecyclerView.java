// Stand-in for the support library class android.support.v7.widget.RecyclerView:
// a scrolling list that creates and binds a view holder for every adapter item (no recycling), lays
// them out in a line along its LinearLayoutManager's orientation, keeps only the items inside its
// viewport attached as children, scrolls by drag and fling, and reports scrolling to its listeners.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerView extends ViewGroup {

    // These constants are package-private here, while the library's SCROLL_STATE_IDLE,
    // SCROLL_STATE_DRAGGING and SCROLL_STATE_SETTLING are public, so code outside this package can
    // compare scroll states only against the numbers 0, 1 and 2.
    static final int SCROLL_STATE_IDLE = 0, SCROLL_STATE_DRAGGING = 1, SCROLL_STATE_SETTLING = 2;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private ItemAnimator itemAnimator;
    private final List<OnScrollListener> scrollListeners = new ArrayList<OnScrollListener>();
    /** One holder per adapter position; rebuilt from the adapter when dirty. */
    private final List<ViewHolder> holders = new ArrayList<ViewHolder>();
    private boolean dirty;
    /** Start of each item (with its margins) along the main axis, in content coordinates. */
    private int[] starts = new int[0];
    private int contentLength;
    private int firstAttached = -1, lastAttached = -1;
    private int lastReportedFirst = -1, lastReportedLast = -1;

    private int scrollState = SCROLL_STATE_IDLE;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop, minFling, maxFling;
    private float downPos, lastPos;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFling = vc.getScaledMinimumFlingVelocity();
        maxFling = vc.getScaledMaximumFlingVelocity();
        setWillNotDraw(false);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) layoutManager.recyclerView = null;
        layoutManager = layout;
        if (layout != null) layout.recyclerView = this;
        scrollTo(0, 0);
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.recyclerViews.remove(this);
        for (ViewHolder holder : holders) detach(holder.itemView);
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) adapter.recyclerViews.add(this);
        scrollTo(0, 0);
        dataChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setItemAnimator(ItemAnimator animator) {
        itemAnimator = animator;
    }

    /** Every item is measured on each layout pass anyway, so the hint changes nothing here. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    // In the library the LayoutManager does the layout, and a list without one skips layout and
    // shows nothing; here the list lays itself out, and any manager that is not a
    // LinearLayoutManager, or no manager at all, gives a vertical list.
    private boolean vertical() {
        return !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).orientation == LinearLayoutManager.VERTICAL;
    }

    private boolean reversed() {
        return layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).reverse;
    }

    /** The adapter's data changed: holders are re-created or re-bound on the next layout. */
    void dataChanged() {
        dirty = true;
        requestLayout();
        invalidate();
    }

    private void rebuild() {
        dirty = false;
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) detach(holders.remove(holders.size() - 1).itemView);
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.itemViewType != type) {
                if (holder != null) detach(holder.itemView);
                holder = adapter.onCreateViewHolder(this, type);
                holder.itemViewType = type;
                if (i < holders.size()) holders.set(i, holder); else holders.add(holder);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        firstAttached = lastAttached = -1;
        removeAllViewsInLayout(); // the next fill attaches the bound views again
    }

    private void detach(View view) {
        if (view.getParent() == this) removeViewInLayout(view);
    }

    private LayoutParams paramsOf(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (!(lp instanceof MarginLayoutParams)) {
            lp = lp == null ? generateDefaultLayoutParams() : generateLayoutParams(lp);
            view.setLayoutParams(lp);
        }
        return lp;
    }

    /** A spec along the scrolling axis: exact sizes stay, match_parent takes the list's size, wrap is free. */
    private static int scrollingSpec(int parentSpec, int padding, int dimension) {
        if (dimension >= 0) return MeasureSpec.makeMeasureSpec(dimension, MeasureSpec.EXACTLY);
        int mode = MeasureSpec.getMode(parentSpec);
        if (dimension == ViewGroup.LayoutParams.MATCH_PARENT && mode != MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(parentSpec) - padding), mode);
        }
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (dirty) rebuild();
        boolean vertical = vertical();
        int padW = getPaddingLeft() + getPaddingRight(), padH = getPaddingTop() + getPaddingBottom();
        int count = holders.size();
        starts = new int[count + 1];
        int pos = vertical ? getPaddingTop() : getPaddingLeft(), cross = 0;
        for (int i = 0; i < count; i++) {
            View view = holders.get(i).itemView;
            MarginLayoutParams lp = (MarginLayoutParams) paramsOf(view);
            int mw = lp.leftMargin + lp.rightMargin, mh = lp.topMargin + lp.bottomMargin;
            if (vertical) {
                view.measure(getChildMeasureSpec(widthSpec, padW + mw, lp.width), scrollingSpec(heightSpec, padH + mh, lp.height));
            } else {
                view.measure(scrollingSpec(widthSpec, padW + mw, lp.width), getChildMeasureSpec(heightSpec, padH + mh, lp.height));
            }
            starts[i] = pos;
            pos += vertical ? view.getMeasuredHeight() + mh : view.getMeasuredWidth() + mw;
            cross = Math.max(cross, vertical ? view.getMeasuredWidth() + mw : view.getMeasuredHeight() + mh);
        }
        starts[count] = pos;
        contentLength = pos + (vertical ? getPaddingBottom() : getPaddingRight());
        setMeasuredDimension(resolveSize(vertical ? cross + padW : contentLength, widthSpec),
                resolveSize(vertical ? contentLength : cross + padH, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (dirty) measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        scrollTo(getScrollX(), getScrollY()); // keeps the offset inside a content that may have shrunk
        fill(true);
        int first = firstAttached, last = lastAttached;
        if (first != lastReportedFirst || last != lastReportedLast) {
            // As the library does, a change of the visible range after a layout is reported as a scroll of 0.
            lastReportedFirst = first;
            lastReportedLast = last;
            dispatchScrolled(0, 0);
        }
    }

    int firstVisible() {
        return firstAttached;
    }

    private int maxScroll() {
        return Math.max(0, contentLength - (vertical() ? getHeight() : getWidth()));
    }

    /** Attaches the items that overlap the viewport (in position order), detaches the others, and places them. */
    private void fill(boolean relayout) {
        if (dirty || starts.length != holders.size() + 1) return;
        boolean vertical = vertical(), reversed = reversed();
        int viewStart = vertical ? getScrollY() : getScrollX();
        int viewEnd = viewStart + (vertical ? getHeight() : getWidth());
        int first = -1, last = -1;
        for (int i = 0; i < holders.size(); i++) {
            int s = itemStart(i, reversed), e = s + starts[i + 1] - starts[i];
            if (e > viewStart && s < viewEnd || e == s && s >= viewStart && s < viewEnd) {
                if (first < 0) first = i;
                last = i;
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            int p = positionOf(child);
            if (p < first || p > last) removeViewInLayout(child);
        }
        boolean needsLayout = false;
        for (int i = Math.max(first, 0); i <= last; i++) {
            View view = holders.get(i).itemView;
            boolean added = view.getParent() != this;
            if (added) addViewInLayout(view, i - first, view.getLayoutParams(), true);
            if (added || relayout) place(view, itemStart(i, reversed));
            needsLayout |= view.isLayoutRequested();
        }
        firstAttached = first;
        lastAttached = last;
        if (needsLayout && !relayout) requestLayout();
        invalidate();
    }

    /** Where item i starts along the main axis (mirrored for a reverse layout). */
    private int itemStart(int i, boolean reversed) {
        return reversed ? contentLength - starts[i + 1] : starts[i];
    }

    private void place(View view, int start) {
        MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
        int w = view.getMeasuredWidth(), h = view.getMeasuredHeight();
        if (vertical()) {
            int left = getPaddingLeft() + lp.leftMargin, top = start + lp.topMargin;
            view.layout(left, top, left + w, top + h);
        } else {
            int left = start + lp.leftMargin, top = getPaddingTop() + lp.topMargin;
            view.layout(left, top, left + w, top + h);
        }
    }

    private int positionOf(View child) {
        for (int i = 0; i < holders.size(); i++) {
            if (holders.get(i).itemView == child) return i;
        }
        return -1;
    }

    // The library's RecyclerView ignores scrollTo apart from a logged warning, keeps getScrollX
    // and getScrollY at 0 and moves its children instead; this stub scrolls the view itself,
    // clamped to 0..maxScroll on the main axis, with the cross axis held at 0.
    @Override
    public void scrollTo(int x, int y) {
        int max = maxScroll();
        if (vertical()) super.scrollTo(0, Math.max(0, Math.min(y, max)));
        else super.scrollTo(Math.max(0, Math.min(x, max)), 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        fill(false);
        lastReportedFirst = firstAttached;
        lastReportedLast = lastAttached;
        dispatchScrolled(l - oldl, t - oldt);
    }

    private void dispatchScrolled(int dx, int dy) {
        for (int i = scrollListeners.size() - 1; i >= 0; i--) {
            scrollListeners.get(i).onScrolled(this, dx, dy);
        }
    }

    private void setScrollState(int state) {
        if (state == scrollState) return;
        scrollState = state;
        for (int i = scrollListeners.size() - 1; i >= 0; i--) {
            scrollListeners.get(i).onScrollStateChanged(this, state);
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        return vertical() ? contentLength : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return vertical() ? super.computeHorizontalScrollRange() : contentLength;
    }

    // Touch: a drag along the main axis past the touch slop scrolls the list, a fast release flings it.

    private float mainPos(MotionEvent ev) {
        // Only the event's first pointer is read, so a second finger can move the list; the
        // library follows the active pointer id across pointer down and up events.
        return vertical() ? ev.getY() : ev.getX();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPos = lastPos = mainPos(ev);
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollState != SCROLL_STATE_DRAGGING && Math.abs(mainPos(ev) - downPos) > touchSlop) {
                    lastPos = mainPos(ev);
                    startDrag();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (scrollState == SCROLL_STATE_DRAGGING) setScrollState(SCROLL_STATE_IDLE);
                break;
        }
        return scrollState == SCROLL_STATE_DRAGGING;
    }

    private void startDrag() {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        float pos = mainPos(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPos = lastPos = pos;
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                    startDrag();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (scrollState != SCROLL_STATE_DRAGGING && Math.abs(pos - downPos) > touchSlop) startDrag();
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    int delta = (int) (lastPos - pos);
                    lastPos -= delta;
                    if (vertical()) scrollBy(0, delta); else scrollBy(delta, 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFling);
                int velocity = (int) -(vertical() ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity());
                if (scrollState == SCROLL_STATE_DRAGGING && Math.abs(velocity) > minFling) {
                    int max = maxScroll();
                    if (vertical()) scroller.fling(0, getScrollY(), 0, velocity, 0, 0, 0, max);
                    else scroller.fling(getScrollX(), 0, velocity, 0, 0, max, 0, 0);
                    setScrollState(SCROLL_STATE_SETTLING);
                    postOnAnimation(flinger);
                } else {
                    setScrollState(SCROLL_STATE_IDLE);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        scroller.abortAnimation();
        removeCallbacks(flinger);
    }

    /** Moves a fling on by one animation frame until the scroller stops. */
    private final Runnable flinger = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                postOnAnimation(this);
            } else if (scrollState == SCROLL_STATE_SETTLING) {
                setScrollState(SCROLL_STATE_IDLE);
            }
        }
    };

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return vertical() ? new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    /** Supplies the item views; the notify calls make the list re-bind its items. */
    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> recyclerViews = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * The library's Adapter also has notifyItemChanged, notifyItemInserted, notifyItemRemoved
         * and the other fine-grained notifications; here only this full refresh exists, and the
         * next layout re-binds every item.
         */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : recyclerViews) view.dataChanged();
        }
    }

    /** An item view and the adapter position it was last bound to. */
    public abstract static class ViewHolder {
        public final View itemView;
        /**
         * The library exposes these through getAdapterPosition(), getLayoutPosition() and
         * getItemViewType(); this stub has no such getters, so the position and view type are
         * visible only inside this package.
         */
        int position = -1;
        int itemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }
    }

    /** Places the items; the list reads its orientation from a LinearLayoutManager. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** The number of item views attached to the list (those in its viewport). */
        public int getChildCount() {
            return recyclerView == null ? 0 : recyclerView.getChildCount();
        }

        /** The number of items of the list's adapter. */
        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }
    }

    /** Told about scroll state changes (0 idle, 1 dragging, 2 settling) and scroll steps. */
    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Item change animations; this list changes items without animation. */
    public abstract static class ItemAnimator {
    }
}
