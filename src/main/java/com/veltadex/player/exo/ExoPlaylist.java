/*
 * Builds a ConcatenatingMediaSource from URIs and plays it through an ExoPlayerImpl. setPlayer
 * must come before setUri, because each item is built by the player's createMediaSource and a null
 * player throws there; prepare then hands the whole list to the player. A listener on the engine
 * keeps currentIndex in step with the window that is playing. The repeat mode is translated and
 * pushed to the engine whenever it is set or a player is attached.
 */
package com.veltadex.player.exo;

import android.net.Uri;

import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import com.veltadex.player.api.Player;
import com.veltadex.player.api.Playlist;

public class ExoPlaylist implements Playlist {
    /**
     * Created by the first setUri; until then getItemCount returns 0.
     */
    private ConcatenatingMediaSource concatenatingSource;
    private ExoPlayerImpl player;
    /**
     * Holds the URI of the most recent setUri call, which prepare passes to the player.
     */
    private Uri uri;
    private int repeatMode = 0;
    private com.google.android.exoplayer2.ControlDispatcher seeker = new com.google.android.exoplayer2.DefaultControlDispatcher();
    /**
     * Written by seekToItem and by position discontinuities, so it follows both user seeks and
     * automatic moves between items.
     */
    private int currentIndex;

    @Override
    public void setUri(Uri uri) {
        this.uri = uri;
        // Each call appends an item; earlier items stay in the list.
        getConcatenatingSource().addMediaSource(buildMediaSource(uri));
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        applyRepeatMode();
    }

    @Override
    public void setPlayer(Player player) {
        if (player != null) {
            // An ExoPlayerImpl is used directly, or one returned by the given player's
            // getInternalPlayer; any other player throws.
            if (player instanceof ExoPlayerImpl) {
                this.player = (ExoPlayerImpl) player;
            } else {
                if (player.getInternalPlayer() instanceof ExoPlayerImpl) {
                    this.player = (ExoPlayerImpl) player.getInternalPlayer();
                } else {
                    throw new RuntimeException("KrExoPlaylist not found KrExoPlayer from input");
                }
            }
            // The listener goes on the underlying engine, so discontinuities update currentIndex.
            this.player.getExoPlayer().addListener(playerListener);
            applyRepeatMode();
        } else {
            if (this.player != null) {
                // The old player stops feeding this playlist and is paused before the reference is
                // dropped.
                this.player.getExoPlayer().removeListener(playerListener);
                this.player.pause();
            }
            this.player = null;
        }

    }

    @Override
    public Player getPlayer() {
        return player;
    }

    @Override
    public void prepare() {
        if (player != null) {
            // The player's current playWhenReady value is kept. setCurrentUri follows
            // prepareSource so the URI lands on the new session.
            player.prepareSource(concatenatingSource, player.getExoPlayer().getPlayWhenReady());
            player.setCurrentUri(uri);
        }
    }

    @Override
    public void seekToItem(int index) {
        currentIndex = index;
        if (player != null) {
            // Seeks to the start (0 ms) of the window at that index.
            seeker.dispatchSeekTo(player.getExoPlayer(), index, 0L);
        }
    }

    @Override
    public void release() {
        if (concatenatingSource != null) {
            // Empties the list but keeps the same source object, so a later setUri adds to it.
            concatenatingSource.clear();
        }
        uri = null;
    }

    @Override
    public int getCurrentItem() {
        return currentIndex;
    }

    @Override
    public int getItemCount() {
        if (concatenatingSource != null) {
            return concatenatingSource.getSize();
        }
        return 0;
    }

    private MediaSource buildMediaSource(Uri uri) {
        return player.createMediaSource(uri);
    }

    private ConcatenatingMediaSource getConcatenatingSource() {
        if (concatenatingSource == null) {
            concatenatingSource = new ConcatenatingMediaSource();
        }
        return concatenatingSource;
    }

    private void applyRepeatMode() {
        if (player != null) {
            player.getExoPlayer().setRepeatMode(toExoRepeatMode(repeatMode));
        }
    }

    private com.google.android.exoplayer2.Player.EventListener playerListener = new com.google.android.exoplayer2.Player.EventListener() {
        @Override
        public void onPositionDiscontinuity(int reason) {
            // After an automatic move to the next item or a seek, the engine's window index is the
            // item now playing.
            currentIndex = player.getExoPlayer().getCurrentWindowIndex();
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        }
    };


    /**
     * Example: 2 gives REPEAT_MODE_ONE, 1 gives REPEAT_MODE_ALL, and 0 or any other value gives
     * REPEAT_MODE_OFF.
     */
    private int toExoRepeatMode(int repeatMode) {
        if (repeatMode == 2) {
            return com.google.android.exoplayer2.Player.REPEAT_MODE_ONE;
        } else if (repeatMode == 1) {
            return com.google.android.exoplayer2.Player.REPEAT_MODE_ALL;
        } else {
            return com.google.android.exoplayer2.Player.REPEAT_MODE_OFF;
        }
    }

}
