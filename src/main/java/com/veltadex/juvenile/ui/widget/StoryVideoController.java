/*
 * Pools players for the story cells of a RecyclerView, and starts or pauses the video of the cell
 * that StoryVideoListLayoutManager reports as the center. setRecyclerView must be called first. It
 * hooks an attach listener that gives each attached cell a player and restarts its playlist, and
 * that returns the player to the idle pool on detach. A scroll listener pauses the center video on
 * any movement and, once the list is idle, plays it if the holder is not paused, not showing its
 * complete state and not already playing. obtainPlayer reuses idle players before creating new
 * ones, and every created player stays in activePlayers so release can free each one.
 */
package com.veltadex.juvenile.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.veltadex.juvenile.ui.player.AnalyticsPlayer;
import com.veltadex.juvenile.ui.player.StoryViewHolder;
import com.veltadex.player.api.Player;
import com.veltadex.player.event.PlayerListenerAdapter;
import com.veltadex.player.exo.ExoPlayerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理{@link RecyclerView}上{@link StoryVideoView}的播放、停止
 * <p>
 * RecyclerView滚动时，停止中间View的播放
 */
public class StoryVideoController {

  /**
   * Used to construct new ExoPlayerImpl instances; set to null by release.
   */
  private Context context;

  private RecyclerView recyclerView;

  /**
   * Cast from the list's layout manager in setRecyclerView, so the list must use
   * StoryVideoListLayoutManager or the cast throws ClassCastException.
   */
  private StoryVideoListLayoutManager layoutManager;

  private boolean scrollBlocked;

  /**
   * 是否自动播放中间的Video View
   */
  public boolean autoPlayEnabled = true;

  /**
   * 添加到中间视频播放器上的监听器
   */
  public PlayerListenerAdapter centerPlayerListener;

  private boolean isScrolling;

  /**
   * A player is handed out when a child enters the window and taken back when it leaves, so each
   * player is held by at most one attached view at a time.
   */
  private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
    @Override
    public void onChildViewAttachedToWindow(View view) {
      int position = layoutManager.getPosition(view);
      log("onChildViewAttachedToWindow position=" + position);
      StoryVideoView videoView = getHolderVideoView(view);
      if (videoView != null) {
        videoView.setPlayer(obtainPlayer("Attach" + position));
        videoView.restartPlaylist();
      }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
      int position = layoutManager.getPosition(view);
      log("onChildViewDetachedFromWindow position=" + position);
      StoryVideoView videoView = getHolderVideoView(view);
      if (videoView != null) {
        // recyclePlayer throws IllegalStateException if this player was not created by
        // obtainPlayer.
        recyclePlayer(videoView.getPlayer(), "Detach" + position);
        videoView.setPlayer(null);
      }
    }
  };

  private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      log("onScrollStateChanged state=" + newState);
      // Only the change to idle can start playback; dragging or settling sets isScrolling instead.
      if (newState == RecyclerView.SCROLL_STATE_IDLE && !scrollBlocked) {
        RecyclerView.ViewHolder holder = getCenterHolder();
        if (holder instanceof StoryViewHolder && !((StoryViewHolder) holder).isPaused() && autoPlayEnabled &&
            !((StoryViewHolder) holder).isCompleteShown() && !((StoryViewHolder) holder).getStoryView().isPlaying()) {
          playCenterVideo("");
        }
        isScrolling = false;
      } else {
        isScrolling = true;
      }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      log("onScrolled dx=" + dx);
      // Movement along either axis stops the center video.
      if (dx != 0 || dy != 0) {
        stopCenterVideo();
      }
    }
  };

  /**
   * Only passes the holder's layout position to log; recycled holders are otherwise untouched.
   */
  private RecyclerView.RecyclerListener recycleListener = StoryVideoController.this::onHolderRecycled;

  /**
   * Holds every player ever created. idlePlayers is the subset free for reuse, so a player in use
   * is in activePlayers but not in idlePlayers.
   */
  private List<Player> activePlayers = new ArrayList<>();
  private List<Player> idlePlayers = new ArrayList<>();


  public void resumeCenterVideo() {
    // getCenterHolder is called again for the cast; both calls ask the layout manager for the
    // current center view.
    if (getCenterHolder() instanceof StoryViewHolder) {
      StoryViewHolder holder = (StoryViewHolder) getCenterHolder();
      holder.resumeIfNeeded();
      holder.updateLoadingVisibility();
    }
  }

  public void onPause() {
    stopCenterVideo();
  }

  public void onDestroy() {
    release();
  }

  /**
   * set the video RecyclerView to control
   */
  @SuppressLint("ClickableViewAccessibility")
  public void setRecyclerView(RecyclerView recyclerView) {
    if (recyclerView != null) {
      context = recyclerView.getContext();
      this.recyclerView = recyclerView;
      layoutManager = (StoryVideoListLayoutManager) recyclerView.getLayoutManager();
      recyclerView.addOnChildAttachStateChangeListener(attachListener);
      recyclerView.addOnScrollListener(scrollListener);
      recyclerView.setRecyclerListener(recycleListener);
    } else if (this.recyclerView != null) {
      // A null list only removes the listeners; the player pools are kept.
      unregisterListeners();
      this.recyclerView = null;
      this.layoutManager = null;
    }
  }

  /**
   * release resource
   */
  public void release() {
    // unregisterListeners dereferences recyclerView, so a list must have been set before release.
    // Afterwards both pools are null, so obtainPlayer and recyclePlayer can no longer run.
    unregisterListeners();
    recyclerView = null;
    context = null;
    // Only activePlayers are released; idle players are a subset of it, so each player is released
    // once.
    for (Player player : activePlayers) {
      player.release();
    }
    activePlayers.clear();
    idlePlayers.clear();
    activePlayers = null;
    idlePlayers = null;
  }

  private Player obtainPlayer(String from) {
    Player player;
    // Takes the oldest idle player first, since recyclePlayer appends at the end.
    if (idlePlayers.size() > 0) {
      player = idlePlayers.get(0);
      idlePlayers.remove(0);
      log("getPlayer from=" + from + " cache player=" + player.hashCode());
    } else {
      player = new AnalyticsPlayer(new ExoPlayerImpl(context));
      activePlayers.add(player);
      log("getPlayer from=" + from + " create player=" + player.hashCode());
    }
    return player;
  }

  private void recyclePlayer(Player player, String from) {
    if (activePlayers.contains(player)) {
      // Players are reset before they enter the idle pool, so the next view gets a player with no
      // leftover state.
      player.reset();
      idlePlayers.add(player);
      log("recyclePlayer from" + from + " player=" + player.hashCode());
    } else {
      throw new IllegalStateException("recycle a player not in list");
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  private void unregisterListeners() {
    recyclerView.removeOnChildAttachStateChangeListener(attachListener);
    recyclerView.removeOnScrollListener(scrollListener);
    recyclerView.setOnTouchListener(null);
    recyclerView.setRecyclerListener(null);
  }

  private RecyclerView.ViewHolder getCenterHolder() {
    // Choosing the center is left to the layout manager; null means there is no center view, and
    // callers then do nothing.
    View centerView = layoutManager.getCenterView();
    if (centerView == null) {
      return null;
    }
    return recyclerView.findContainingViewHolder(centerView);
  }

  private void stopHolder(RecyclerView.ViewHolder holder) {
    if (holder instanceof StoryViewHolder) {
      ((StoryViewHolder) holder).getStoryView().pause();
    }
  }

  private StoryVideoView getHolderVideoView(View view) {
    RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(view);
    if (holder instanceof StoryViewHolder) {
      return ((StoryViewHolder) holder).getStoryView();
    }
    return null;
  }

  public void stopCenterVideo() {
    stopHolder(getCenterHolder());
  }

  /**
   * from only feeds the log message.
   */
  public void playCenterVideo(String from) {
    View centerView = layoutManager.getCenterView();
    log("checkAndPlayCenter centerView=" + centerView);
    if (centerView == null) {
      return;
    }
    // Every attached story holder gets resetPlayback(true) if it is the center and false
    // otherwise, before the center's player gets centerPlayerListener and resumes.
    for (int j = 0; j < layoutManager.getChildCount(); j++) {
      View v = layoutManager.getChildAt(j);
      if (v == null) {
        continue;
      }
      RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(v);
      if (holder instanceof StoryViewHolder) {
        ((StoryViewHolder) holder).resetPlayback(v == centerView);
      }
    }
    RecyclerView.ViewHolder holder = recyclerView.findContainingViewHolder(centerView);
    if (holder instanceof StoryViewHolder) {
      StoryViewHolder videoHolder = (StoryViewHolder) holder;
      videoHolder.getStoryView().getPlayer().addListener(centerPlayerListener);
      videoHolder.updateLoadingVisibility();
      videoHolder.resumeIfNeeded();
    }
  }

  private void onHolderRecycled(RecyclerView.ViewHolder holder) {
    log("onRecycle position=" + holder.getLayoutPosition());
  }

  /**
   * The body is empty, but each caller still builds its message string before this call.
   */
  private void log(String msg) {
    // 日志输出已关闭
  }
}
