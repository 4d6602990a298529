/*
 * Keeps a seek bar in step with a Player through a listener registered in attachPlayer. The bar's
 * max follows the duration, and the animation restarts on source changes and on info event 106.
 * Buffering shows as secondary progress, and releasing the thumb seeks the player.
 */
package com.veltadex.player.view;

import android.widget.SeekBar;

import com.veltadex.player.api.Player;
import com.veltadex.player.event.PlayerListenerAdapter;
import com.veltadex.player.model.MediaSource;

public class SeekBarPresenter extends ProgressBarController {
    private PlayerProgressListener playerListener;
    private Player player;

    public void attachPlayer(Player player) {
        this.player = player;
        this.playerListener = new PlayerProgressListener();
        this.player.addListener(playerListener);
        // Durations of 0 or 1 leave the max as it was.
        if (this.player.getDuration() > 1) {
            setMax((int) this.player.getDuration());
        }

        // state 2: playing
        if (this.player.getPlaybackState() == 2) {
            int position = (int) this.player.getCurrentPosition();
            setProgress(position);
            animateProgress(position, this.player.getPlaybackSpeed());
        }
    }

    public void detachPlayer() {
        // Cancelled before the final position is written so no late frame overwrites it.
        cancelAnimation();

        if (player != null) {
            setProgress((int) player.getCurrentPosition());
            this.player.removeListener(playerListener);
        }

        this.player = null;
    }

    @Override
    protected void onSeekStopped(SeekBar seekBar) {
        if (player != null) {
            // Progress is used directly as the seek position, since max was set from getDuration.
            this.player.seekTo(seekBar.getProgress());
        }
    }

    private class PlayerProgressListener extends PlayerListenerAdapter {
        @Override
        public void onSourceChanged(Player player, int source, MediaSource lastSource) {
            cancelAnimation();
            int position = (int) player.getCurrentPosition();
            setProgress(position);
            // Only source 2, the value attachPlayer treats as playing, restarts the animation;
            // other values leave the bar frozen at the current position.
            if (source == 2) {
                animateProgress(position, player.getPlaybackSpeed());
            }
        }

        @Override
        public boolean onInfo(Player player, int event, Object extra) {
            if (event == 106) {
                cancelAnimation();
                setProgress(0);
                animateProgress(0, player.getPlaybackSpeed());
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onBufferUpdate(Player player, int bufferedPositon) {
            setSecondaryProgress(bufferedPositon);
        }

        @Override
        public void onPrepared(Player player) {
            // Unlike attachPlayer, any duration is accepted here.
            int max = (int) player.getDuration();
            setProgress(0);
            setMax(max);
        }
    }
}
