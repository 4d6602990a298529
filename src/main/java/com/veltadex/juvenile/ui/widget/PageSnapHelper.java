/*
 * Snaps a RecyclerView one page at a time by lining a child's start edge up with the list's start
 * edge. The scroll listener sums the pixels moved since the last drag began into scrollDistance.
 * On a fling, findTargetSnapPosition uses that sum, through findCenterView, to pick a base child
 * and returns the position one step forward or back by the sign of the velocity. findSnapView and
 * calculateDistanceToFinalSnap handle the settle, measuring against the padded start edge.
 * getOrientationHelper caches one helper per layout manager and also sets orientation, which the
 * listener reads to choose between dx and dy.
 */
package com.veltadex.juvenile.ui.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * 自定义SnapHelper类，一次只滚动一页
 */
public class PageSnapHelper extends SnapHelper {

  /**
   * Starts horizontal and is changed only by getOrientationHelper, so until a snap callback has
   * run, the listener sums dx.
   */
  private int orientation = RecyclerView.HORIZONTAL;
  /**
   * The list whose scroll listener is registered, kept so that listener can be removed from it on
   * re-attach or detach.
   */
  private RecyclerView recyclerView;
  /**
   * 辅助计算当前view距离start中心线的偏移量
   */
  private OrientationHelper orientationHelper;

  /**
   * 辅助计算recyclerView滑动的距离
   */
  private int scrollDistance;

  /**
   * Resets to 0 when a drag starts and adds each frame's delta along the main axis, so
   * scrollDistance holds the signed pixels moved since that drag began, including any fling or
   * settle that follows.
   */
  private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
      if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
        scrollDistance = 0;
      }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
      if (orientation == RecyclerView.HORIZONTAL) {
        scrollDistance += dx;
      } else {
        scrollDistance += dy;
      }
    }
  };

  @Override
  public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
    // Super sets up the fling and snap handling on the new list; the code below only adds or
    // removes this class's own scroll listener.
    super.attachToRecyclerView(recyclerView);
    if (recyclerView != null) {
      if (this.recyclerView != null) {
        // A list attached before, or this one again, drops our listener first, so it is never
        // added twice.
        this.recyclerView.removeOnScrollListener(scrollListener);
      }
      this.recyclerView = recyclerView;
      recyclerView.addOnScrollListener(scrollListener);
    } else {
      // A null list detaches, so the listener is taken off the previous list and the reference is
      // cleared.
      if (this.recyclerView != null) {
        this.recyclerView.removeOnScrollListener(scrollListener);
      }
      this.recyclerView = null;
    }
  }

  /**
   * Moves the target view's start onto the start edge of the list, so it fills the page.
   */
  @Override
  public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
    // Index 0 is the x distance and index 1 the y distance; only the axis the layout manager
    // scrolls gets a value. Example: a child starting at 40 px with 0 padding gives {40, 0}
    // horizontally, scrolling 40 px so its start meets the edge.
    int[] out = new int[2];
    OrientationHelper helper = getOrientationHelper(layoutManager);
    int distance = helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
    if (layoutManager.canScrollHorizontally()) {
      out[0] = distance;
    } else {
      out[1] = distance;
    }
    return out;
  }

  /**
   * Picks the child whose start lies nearest the start edge, as the list rests now. Unlike
   * findCenterView it ignores scrollDistance, so a settled page snaps by 0.
   */
  @Override
  public View findSnapView(RecyclerView.LayoutManager layoutManager) {
    OrientationHelper helper = getOrientationHelper(layoutManager);
    View closestView = null;
    int smallestDistance = Integer.MAX_VALUE;
    for (int i = 0; i < layoutManager.getChildCount(); i++) {
      View view = layoutManager.getChildAt(i);
      int distance = Math.abs(helper.getDecoratedStart(view) - helper.getStartAfterPadding());
      // Strict less-than keeps the first child in layout order when two children tie.
      if (distance < smallestDistance) {
        smallestDistance = distance;
        closestView = view;
      }
    }
    return closestView;
  }

  @Override
  public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
    // An empty adapter gives NO_POSITION, so SnapHelper does not handle this fling with a snap.
    if (layoutManager.getItemCount() == 0) {
      return RecyclerView.NO_POSITION;
    }

    // 判断当前滑动方向是前进还是后退：0退1进
    int moveDirection = 0;
    if (layoutManager.canScrollHorizontally()) {
      // Only a positive velocity counts as forward; zero or a negative velocity is treated as
      // backward.
      moveDirection = velocityX > 0 ? 1 : 0;
    } else {
      moveDirection = velocityY > 0 ? 1 : 0;
    }

    View centerView = findCenterView(layoutManager, getOrientationHelper(layoutManager));
    if (centerView == null) {
      return RecyclerView.NO_POSITION;
    }
    // Example: base child at position 5 with velocityX 1200 returns 6; with velocityX -1200 it
    // returns 4.
    int position = layoutManager.getPosition(centerView);
    if (position == RecyclerView.NO_POSITION) {
      return RecyclerView.NO_POSITION;
    }
    // 我们的目标是再滑动一格，以到达新的中心位置
    return moveDirection != 0 ? position + 1 : position - 1;
  }

  /**
   * Picks the child whose start, shifted by scrollDistance, is nearest 0, which is roughly the
   * child that sat at the start when the drag began. Example: after dragging 300 px forward, a
   * child now starting at -300 scores |-300 + 300| = 0 and is chosen.
   */
  private View findCenterView(RecyclerView.LayoutManager layoutManager, OrientationHelper orientationHelper) {
    int childCount = layoutManager.getChildCount();
    if (childCount == 0) {
      return null;
    }
    View closestView = null;
    int smallestDistance = Integer.MAX_VALUE;
    for (int i = 0; i < childCount; i++) {
      View view = layoutManager.getChildAt(i);
      int distance = Math.abs(orientationHelper.getDecoratedStart(view) + scrollDistance);
      if (distance < smallestDistance) {
        smallestDistance = distance;
        closestView = view;
      }
    }
    return closestView;
  }

  private OrientationHelper getOrientationHelper(RecyclerView.LayoutManager layoutManager) {
    // Rebuilds the helper when the layout manager changes, and records the orientation for the
    // scroll listener.
    if (orientationHelper == null || orientationHelper.getLayoutManager() != layoutManager) {
      if (layoutManager.canScrollHorizontally()) {
        orientation = RecyclerView.HORIZONTAL;
        orientationHelper = OrientationHelper.createHorizontalHelper(layoutManager);
      } else {
        orientation = RecyclerView.VERTICAL;
        orientationHelper = OrientationHelper.createVerticalHelper(layoutManager);
      }
    }
    return orientationHelper;
  }

}
