/*
 * Playback contract the player code programs against: source setup, output surface, transport
 * control, position and state queries, listener registration, and access to the underlying engine
 * through getInternalPlayer.
 */
package com.veltadex.player.api;

import android.net.Uri;
import android.view.Surface;

import com.veltadex.player.event.PlayerListenerAdapter;

public interface Player {

    void setDataSource(Uri uri);

    void setSurface(Surface surface);

    void prepare();

    void play();

    void pause();

    void stop();

    void release();

    void seekTo(long seekMs);

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    float getPlaybackSpeed();

    int getPlaybackState();

    boolean isPlaying();

    void addListener(PlayerListenerAdapter listener);

    void removeListener(PlayerListenerAdapter listener);

    void reset();

    Object getInternalPlayer();
}
