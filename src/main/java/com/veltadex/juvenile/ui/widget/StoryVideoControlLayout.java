/*
 * Builds a horizontal video control bar in code from a play/pause image button and a seek bar that
 * stretches to fill the remaining width. The seek bar is handed to a SeekBarPresenter, and
 * setPlayer links the presenter and a state listener to a Player, or undoes that when given null.
 * Button clicks toggle playback on the attached player, while the icon follows the state numbers
 * the listener reports.
 */
package com.veltadex.juvenile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.veltadex.juvenile.R;
import com.veltadex.player.api.Player;
import com.veltadex.player.event.PlayerListenerAdapter;
import com.veltadex.player.model.MediaSource;
import com.veltadex.player.view.SeekBarPresenter;

public class StoryVideoControlLayout extends LinearLayout {

    private Player player;

    public SeekBarPresenter controller;

    public SeekBar seekBar;

    private ImageView playPauseButton;

    /**
     * Only button clicks change this flag; playback changes reported by the listener leave it as
     * it is.
     */
    public boolean paused = false;
    
    public StoryVideoControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        float density = context.getResources().getDisplayMetrics().density;
        playPauseButton = new ImageView(context);
        playPauseButton.setImageResource(R.drawable.ic_player_control_pause);
        // density is truncated to an int before scaling
        playPauseButton.setPadding((int) density * 15, (int) density * 15, (int) density * 15, (int) density * 15);
        // With a density of 2.75, truncation gives 2, so the button is 90 px square with 30 px
        // padding on each side.
        addView(playPauseButton, new LayoutParams((int) density * 45, (int) density * 45));
        seekBar = new SeekBar(context);
        // Zero width plus weight 1 lets the seek bar take all the width left after the button.
        LinearLayout.LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        addView(seekBar, params);
        controller = new SeekBarPresenter();
        controller.bindSeekBar(seekBar);
        playPauseButton.setOnClickListener(this::onPlayPauseClick);
    }

    private void onPlayPauseClick(View v) {
        // With no player attached, a click does nothing, and the icon is not changed here.
        if (player != null) {
            if (player.isPlaying()) {
                paused = true;
                player.pause();
            } else {
                paused = false;
                player.play();
            }
        }
    }

    public void setPlayer(Player player) {
        if (player != null) {
            this.player = player;
            this.controller.attachPlayer(player);
            this.player.addListener(playerListener);
            // The starting icon comes from the current state: the pause icon only for state 2.
            if (this.player.getPlaybackState() == 2) {
                playPauseButton.setImageResource(R.drawable.ic_player_control_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_player_control_play);
            }
        } else if (this.player != null){
            // Detaching sets the seek bar to an empty range before unhooking the presenter and the
            // listener.
            playPauseButton.setImageResource(R.drawable.ic_player_control_pause);
            seekBar.setMax(0);
            seekBar.setProgress(0);
            controller.detachPlayer();
            this.player.removeListener(playerListener);
            this.player = null;
        }
    }

    private PlayerListenerAdapter playerListener = new PlayerListenerAdapter() {

        // Starting at 0 means a first callback with state 1 or 8 shows the play icon.
        private int lastState = 0;

        @Override
        public void onSourceChanged(Player videoPlayer, int state, MediaSource extraInfo) {
            // Pause icon in state 2, or in state 1 or 8 when it directly follows state 2
            if (state == 2
                    || ((state == 1 || state == 8) && lastState == 2)) {
                playPauseButton.setImageResource(R.drawable.ic_player_control_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_player_control_play);
            }
            // This is stored after the check, so the next callback compares against this state.
            this.lastState = state;
        }
    };

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        // This is stored in the presenter and replaces any listener set before.
        controller.seekBarListener = listener;
    }
}
