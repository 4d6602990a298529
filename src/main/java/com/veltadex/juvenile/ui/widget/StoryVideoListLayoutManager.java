/*
 * Lays out adapter items in one row or column and keeps the page nearest the center filled out to
 * one neighbor on each side, for pager-style UIs. onLayoutChildren picks an anchor: a pending
 * scroll target, else the child nearest the center, else position 0. It places that anchor plus
 * its neighbors. scrollByOffset limits each scroll to the outermost child's edge, adds or recycles
 * neighbors around the center through fillAlongDirection, then shifts all children. After every
 * layout and scroll, transformItems hands each child's offset from the center to an
 * ItemTransformer, when one is set, and reports page changes and progress to a ScrollListener. A
 * pending position from scrollToPosition or state restore drives the next layout and is cleared in
 * onLayoutCompleted.
 */
package com.veltadex.juvenile.ui.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.core.math.MathUtils;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

public class StoryVideoListLayoutManager extends RecyclerView.LayoutManager implements RecyclerView.SmoothScroller.ScrollVectorProvider {
    private OrientationHelper orientationHelper;
    /**
     * Positions laid out on each side of the anchor; with 1, a layout places anchor-1, the anchor
     * and anchor+1.
     */
    private int neighborDistance = 1;
    private LayoutCompletedListener layoutListener;
    private ScrollListener scrollListener;
    private ItemTransformer itemTransformer;
    /**
     * -1 means there is no pending target; otherwise the next onLayoutChildren anchors on this
     * position.
     */
    private int pendingScrollPosition = -1;
    private int orientation = RecyclerView.HORIZONTAL;
    /**
     * Page whose offset ratio is reported as scroll progress; -1 outside a scroll.
     */
    private int lastSettledPosition = -1;
    /**
     * Last page announced through onPageSelected; it starts at 0, so first settling on position 0
     * announces nothing.
     */
    private int currentPosition = 0;
    private boolean firstLayoutDone;
    /**
     * Compared with getWidth() and getHeight() to detect a size change.
     */
    private int lastWidth;
    private int lastHeight;
    private int halfSpace;
    /**
     * Taken from the width in both orientations; delta is divided by it to give the offset ratio.
     */
    private int totalSpace;
    private Point center = new Point();
    private float density;

    public interface ItemTransformer {
        void transformItem(View view, int position, float offsetRatio, int delta, int totalSpace);
    }

    public interface LayoutCompletedListener {
        void onLayoutCompleted();
    }

    public interface ScrollListener {
        void onPageSelected(int position);

        void onProgress(float progress);
    }

    private void log(String msg) {
    }

    /**
     * Persists only the centered adapter position; -1 from reset means there was nothing to
     * restore.
     */
    public static class SavedState implements Parcelable {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private int position;

        @Override
        public int describeContents() {
            return 0;
        }

        SavedState() {
        }

        SavedState(Parcel in) {
            this.position = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.position);
        }

        void reset() {
            this.position = -1;
        }
    }

    /**
     * START walks toward lower positions and smaller coordinates, END toward higher ones;
     * applySign turns a size into a signed step.
     */
    private enum Direction {
        START {
            @Override
            public int getSign() {
                return -1;
            }

            @Override
            public int applySign(int num) {
                return num * -1;
            }
        },
        END {
            @Override
            public int getSign() {
                return 1;
            }

            @Override
            public int applySign(int num) {
                return num;
            }
        };

        public abstract int applySign(int i);

        public abstract int getSign();
    }

    public StoryVideoListLayoutManager(Context context, int orientation) {
        this.orientation = orientation;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public void setLayoutListener(LayoutCompletedListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    // Reports each child's offset from the center to the transformer and, while scrolling, the page progress to the listener.
    private void transformItems(boolean scrolled) {
        if (scrolled) {
            int snappedPos = getCenterPosition();
            // The progress page moves only when it is unset or when the center jumps more than one
            // page. Example: settled on 3, a center of 4 keeps 3, so progress follows view 3
            // through that swipe; a center of 5 resets it to 5.
            if (this.lastSettledPosition == -1 || Math.abs(snappedPos - this.lastSettledPosition) > 1) {
                this.lastSettledPosition = snappedPos;
            }
            if (snappedPos != this.currentPosition) {
                this.currentPosition = snappedPos;
                if (this.scrollListener != null) {
                    this.scrollListener.onPageSelected(snappedPos);
                }
            }
        } else {
            // Layout passes clear the progress page so the next scroll picks it afresh.
            this.lastSettledPosition = -1;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view != null) {
                // After the size is recorded, halfSpace and center.x are both half the width, so
                // they cancel and delta equals getDecoratedLeft(view). With getDecoratedLeft(view) =
                // -540 on a 1080 px width, the ratio is -0.5.
                int delta = (getDecoratedLeft(view) + this.halfSpace) - this.center.x;
                float offsetRatio = (float) delta / this.totalSpace;
                if (this.itemTransformer != null) {
                    this.itemTransformer.transformItem(view, getPosition(view), offsetRatio, delta, this.totalSpace);
                }
                // Progress is |offsetRatio| clamped to [0, 1]: on a 1080 px width, a delta of 270
                // reports 0.25.
                if (scrolled && this.scrollListener != null && getPosition(view) == this.lastSettledPosition) {
                    this.scrollListener.onProgress(MathUtils.clamp(Math.abs(offsetRatio), 0.0f, 1.0f));
                }
            }
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With no items, all views are recycled and nothing else is touched, the cached geometry
        // included.
        if (getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        boolean isScreenChanged;
        log("onLayoutChildren count=" + getItemCount());
        // Geometry is recomputed only when the size differs from the cached one and
        // state.isMeasuring() is false. Otherwise the previous totalSpace, halfSpace and center are kept.
        if (!state.isMeasuring() && (getWidth() != this.lastWidth || getHeight() != this.lastHeight)) {
            isScreenChanged = true;
        } else {
            isScreenChanged = false;
        }
        if (isScreenChanged) {
            this.lastWidth = getWidth();
            this.lastHeight = getHeight();
            this.totalSpace = this.lastWidth;
            this.halfSpace = this.lastWidth / 2;
            this.center.set(this.lastWidth / 2, this.lastHeight / 2);
        }
        // Created on first layout; orientation is set only in the constructor, so one helper
        // serves from then on.
        ensureOrientationHelper();
        int currentFirstItem = this.pendingScrollPosition;
        int savedOffset = 0;
        int savedStartOffset = 0;
        // Without a pending target, the centered child stays the anchor at its current start
        // offset, so a relayout does not jump; with no children the anchor falls back to 0. A
        // pending target is placed with its start at 0.
        if (this.pendingScrollPosition == -1) {
            View centerView = findCenterView();
            if (centerView != null) {
                currentFirstItem = getPosition(centerView);
                savedStartOffset = this.orientationHelper.getDecoratedStart(centerView);
                savedOffset = this.orientationHelper.getDecoratedEnd(centerView);
            } else {
                currentFirstItem = 0;
            }
        }
        // Offsets were read above because scrapping detaches every child.
        detachAndScrapAttachedViews(recycler);
        int lastSavedDistance = this.orientationHelper.getEndAfterPadding() - savedStartOffset;
        // The END fill includes the anchor, so its count becomes 2, starting from
        // savedStartOffset; the START fill begins at anchor-1 and places one item that ends at
        // that offset. With anchor 5 of 10 items and width w: 4 sits at [s-w, s], 5 at [s, s+w]
        // and 6 at [s+w, s+2w]. At anchor 0 the START fill stops at once. The space arguments only
        // shape the ignored return value.
        fillDirection(recycler, Direction.END, currentFirstItem, this.neighborDistance, savedStartOffset, lastSavedDistance, true);
        fillDirection(recycler, Direction.START, currentFirstItem, this.neighborDistance, savedStartOffset, savedOffset - this.orientationHelper.getStartAfterPadding(), false);
        // false: layout passes report offsets, but never a page change or progress.
        transformItems(false);
        if (!state.isPreLayout()) {
            this.orientationHelper.onLayoutComplete();
        }
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        log("onLayoutCompleted count=" + getItemCount());
        if (!this.firstLayoutDone) {
            this.firstLayoutDone = true;
        }
        // A pending position drives one completed layout; later layouts anchor on the centered
        // child.
        this.pendingScrollPosition = -1;
        if (this.layoutListener != null) {
            this.layoutListener.onLayoutCompleted();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState();
        // With no child attached -1 is saved, which on restore means no pending target.
        if (getChildCount() > 0) {
            savedState.position = getCenterPosition();
        } else {
            savedState.reset();
        }
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        if (parcelable instanceof SavedState) {
            this.pendingScrollPosition = ((SavedState) parcelable).position;
            requestLayout();
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return this.orientation == RecyclerView.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return this.orientation == RecyclerView.VERTICAL;
    }

    @Override
    public void scrollToPosition(int position) {
        log("scrollToPosition pos=" + position);
        this.pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel: at 480 dpi this is about 0.104, so a 1080 px move takes
                // about 113 ms of linear travel.
                return 50.0f / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    @Override
    public PointF computeScrollVectorForPosition(int targetPosition) {
        if (getChildCount() == 0) {
            return null;
        }
        View firstChild = getChildAt(0);
        if (firstChild != null) {
            // Only the sign matters: -1 when targetPosition is below getPosition(firstChild),
            // otherwise 1, on the axis this manager scrolls.
            float direction = targetPosition < getPosition(firstChild) ? -1 : 1;
            return this.orientation == RecyclerView.HORIZONTAL ? new PointF(direction, 0.0f) : new PointF(0.0f, direction);
        }
        return null;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Returning 0 tells RecyclerView that none of the scroll was consumed on the axis this
        // manager does not scroll.
        if (this.orientation == RecyclerView.HORIZONTAL) {
            return 0;
        }
        return scrollByOffset(dy, recycler, state);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (this.orientation == RecyclerView.VERTICAL) {
            return 0;
        }
        return scrollByOffset(dx, recycler, state);
    }

    private void ensureOrientationHelper() {
        if (this.orientationHelper == null) {
            if (this.orientation == RecyclerView.HORIZONTAL) {
                this.orientationHelper = OrientationHelper.createHorizontalHelper(this);
            } else {
                this.orientationHelper = OrientationHelper.createVerticalHelper(this);
            }
        }
    }

    // Scrolls at most until the outermost child reaches the padding edge.
    private int scrollByOffset(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        boolean towardStart;
        if (getChildCount() == 0 || delta == 0) {
            return 0;
        }
        int scrolledBy;
        // Positive deltas move toward END, that is toward higher positions.
        Direction scrollDirection = delta > 0 ? Direction.END : Direction.START;
        int absDelta = Math.abs(delta);
        if (scrollDirection == Direction.END) {
            towardStart = false;
        } else {
            towardStart = true;
        }
        View boundView = towardStart ? getFirstVisibleView() : getLastVisibleView();
        // How far the outermost child in the scroll direction reaches past the padding edge.
        // Example toward END: the last child ends at 1300 with the padding edge at 1080, giving
        // 220; a delta of 300 is cut to 220, and a delta of 100 passes through. It is measured
        // before fillAlongDirection adds children, so one call stops at the edge that existed when
        // it began.
        int boundOffset = towardStart ? -this.orientationHelper.getDecoratedStart(boundView) + this.orientationHelper.getStartAfterPadding() : this.orientationHelper.getDecoratedEnd(boundView) - this.orientationHelper.getEndAfterPadding();
        // Neighbors around the current center are filled or recycled before the shift;
        // findCenterView returns a view because children exist.
        fillAlongDirection(recycler, getPosition(findCenterView()), scrollDirection, true);
        // A negative bound means the outermost child already sits inside the padding edge, so
        // nothing scrolls.
        if (boundOffset < 0) {
            return 0;
        }
        if (absDelta > boundOffset) {
            scrolledBy = scrollDirection.applySign(boundOffset);
        } else {
            scrolledBy = delta;
        }
        // Children move against the delta: scrolling by +220 shifts every child 220 px toward the
        // start.
        this.orientationHelper.offsetChildren(-scrolledBy);
        transformItems(true);
        return scrolledBy;
    }

    /**
     * Stacks each view against the previous one, walking away from the anchor. The loop ends on
     * the item count or an out-of-range position, not on availableSpace, which only feeds the
     * returned total.
     */
    private int fillDirection(RecyclerView.Recycler recycler, Direction fillDirection, int anchorPos, int maxItemCount, int startPos, int availableSpace, boolean fillFromAnchor) {
        // fillFromAnchor places the anchor itself and one extra item; otherwise the walk starts at
        // the neighbor beyond the anchor.
        int currentPos = fillFromAnchor ? anchorPos : anchorPos + fillDirection.getSign();
        if (fillFromAnchor) {
            maxItemCount++;
        }
        int remainingSpace = availableSpace;
        int itemsFilled = 0;
        int currentStartPos = startPos;
        while (isValidPosition(currentPos) && itemsFilled < maxItemCount) {
            int viewSize = layoutView(recycler, currentPos, currentStartPos, fillDirection);
            remainingSpace -= viewSize;
            currentStartPos += fillDirection.applySign(viewSize);
            currentPos += fillDirection.getSign();
            itemsFilled++;
        }
        return availableSpace - remainingSpace;
    }

    private boolean isValidPosition(int pos) {
        return pos >= 0 && pos < getItemCount();
    }

    private int layoutView(RecyclerView.Recycler recycler, int position, int startOffset, Direction fillDirection) {
        View view = recycler.getViewForPosition(position);
        if (fillDirection == Direction.START) {
            // Inserting START views at index 0 keeps child order equal to adapter order, which
            // getFirstVisibleView, getLastVisibleView and the recycle loops depend on.
            addView(view, 0);
        } else {
            addView(view);
        }
        // Each view is placed at the padding edge on the cross axis and at startOffset on the main
        // axis; for START, startOffset is the view's end edge.
        measureChildWithMargins(view, 0, 0);
        int mainSize = this.orientationHelper.getDecoratedMeasurement(view);
        int left;
        int top;
        int right;
        int bottom;
        if (this.orientation == RecyclerView.HORIZONTAL) {
            top = getPaddingTop();
            bottom = this.orientationHelper.getDecoratedMeasurementInOther(view) + top;
            if (fillDirection == Direction.START) {
                left = startOffset - mainSize;
                right = startOffset;
            } else {
                left = startOffset;
                right = startOffset + mainSize;
            }
        } else {
            left = getPaddingLeft();
            right = this.orientationHelper.getDecoratedMeasurementInOther(view) + left;
            if (fillDirection == Direction.START) {
                bottom = startOffset;
                top = startOffset - mainSize;
            } else {
                top = startOffset;
                bottom = startOffset + mainSize;
            }
        }
        layoutDecoratedWithMargins(view, left, top, right, bottom);
        return mainSize;
    }

    private void fillAlongDirection(RecyclerView.Recycler recycler, int anchorPos, Direction fillDirection, boolean recycleExisting) {
        // The wanted range is center ± neighborDistance, unclamped. The fill helpers stop at
        // invalid positions: center 0 gives -1..1, and the START fill from -1 adds nothing.
        int[] neighbors = getNeighborOffsets(anchorPos);
        int firstInRange = neighbors[0];
        int lastInRange = neighbors[1];
        View firstVisible = getFirstVisibleView();
        View lastVisible = getLastVisibleView();
        // The side being scrolled away from is handled first, then the side being scrolled toward.
        if (fillDirection == Direction.START) {
            fillEndSide(recycler, lastVisible, lastInRange, recycleExisting);
            fillStartSide(recycler, firstVisible, firstInRange, recycleExisting);
            return;
        }
        fillStartSide(recycler, firstVisible, firstInRange, recycleExisting);
        fillEndSide(recycler, lastVisible, lastInRange, recycleExisting);
    }

    private void fillStartSide(RecyclerView.Recycler recycler, View firstVisible, int minPos, boolean recycleExisting) {
        // Example: a first child at 4 with minPos 2 adds 3, then 2, each ending at the previous
        // start; a first child at 1 with minPos 2 recycles from the front instead.
        int currentFirst = getPosition(firstVisible);
        if (minPos < currentFirst) {
            if (isValidPosition(currentFirst)) {
                fillDirection(recycler, Direction.START, currentFirst, currentFirst - minPos, this.orientationHelper.getDecoratedStart(firstVisible), 0, false);
            }
        } else if (minPos > currentFirst && recycleExisting) {
            recycleViewsBefore(recycler, minPos);
        }
    }

    private void fillEndSide(RecyclerView.Recycler recycler, View lastVisible, int maxPos, boolean recycleExisting) {
        int currentLast = getPosition(lastVisible);
        if (maxPos > currentLast) {
            if (isValidPosition(currentLast)) {
                fillDirection(recycler, Direction.END, currentLast, maxPos - currentLast, this.orientationHelper.getDecoratedEnd(lastVisible), 0, false);
            }
        } else if (maxPos < currentLast && recycleExisting) {
            recycleViewsAfter(recycler, maxPos);
        }
    }

    private View findCenterView() {
        int minDistance = Integer.MAX_VALUE;
        View closestView = null;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // Distance from the child's start plus half its width to center.x; ties keep the
            // earlier child. With center.x 540 and 1080 px children starting at -540 and 540, both
            // are 540 away, and the first wins.
            int distance = Math.abs((this.orientationHelper.getDecoratedStart(view) + (view.getWidth() / 2)) - this.center.x);
            if (distance < minDistance) {
                minDistance = distance;
                closestView = view;
            }
        }
        return closestView;
    }

    private void recycleViewsBefore(RecyclerView.Recycler recycler, int minPos) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Relies on adapter order to stop at the first child at or past minPos.
            if (getPosition(child) >= minPos) {
                return;
            }
            removeAndRecycleView(child, recycler);
        }
    }

    private void recycleViewsAfter(RecyclerView.Recycler recycler, int maxPos) {
        // Walks from the last child, so removals do not shift the indexes still to visit.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (getPosition(child) <= maxPos) {
                return;
            }
            removeAndRecycleView(child, recycler);
        }
    }

    private int[] getNeighborOffsets(int position) {
        int[] range = new int[2];
        range[0] = position - this.neighborDistance;
        range[1] = position + this.neighborDistance;
        return range;
    }

    private View getLastVisibleView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getFirstVisibleView() {
        return getChildAt(0);
    }

    /**
     * Returns -1 when no child is attached.
     */
    public int getCenterPosition() {
        View centerView = findCenterView();
        if (centerView == null) {
            return -1;
        }
        return getPosition(centerView);
    }

    public View getCenterView() {
        return findCenterView();
    }
}
