package com.veltadex.juvenile.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.veltadex.juvenile.R;
import com.veltadex.video.player.VideoPlayer;
import com.veltadex.video.player.controller.SeekBarController;
import com.veltadex.video.player.listener.PlayerStateListener;
import com.veltadex.video.player.model.ExtraInfo;

public class StoryVideoControlLayout extends LinearLayout {

    private VideoPlayer player;

    public SeekBarController controller;

    public VideoSeekBar seekBar;

    private ImageView playPauseButton;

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
        // With density truncated, at 2.75 this button is 2 * 45 = 90 px square rather than about
        // 124.
        addView(playPauseButton, new LayoutParams((int) density * 45, (int) density * 45));
        seekBar = new VideoSeekBar(context);
        // Zero width plus weight 1 makes the seek bar take all width left after the fixed-size
        // button.
        LinearLayout.LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        addView(seekBar, params);
        controller = new SeekBarController();
        controller.bindSeekBar(seekBar);
        playPauseButton.setOnClickListener(this::onPlayPauseClick);
    }

    private void onPlayPauseClick(View v) {
        if (player != null) {
            if (player.isPlaying()) {
                paused = true;
                player.pause();
            } else {
                paused = false;
                player.start();
            }
        }
    }

    public void setPlayer(VideoPlayer player) {
        if (player != null) {
            this.player = player;
            this.controller.setPlayer(player);
            this.player.addListener(playerListener);
            // The icon matches the player's state at attach time, because the listener only reacts
            // to later changes.
            if (this.player.getState() == 2) {
                playPauseButton.setImageResource(R.drawable.ic_player_control_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_player_control_play);
            }
        } else if (this.player != null){
            playPauseButton.setImageResource(R.drawable.ic_player_control_pause);
            seekBar.setMax(0);
            seekBar.setProgress(0);
            controller.detachPlayer();
            // This must run before the field is cleared, since it goes through this.player.
            this.player.removeListener(playerListener);
            this.player = null;
        }
    }

    private PlayerStateListener playerListener = new PlayerStateListener() {

        // Starts at 0, so a first event of state 1 or 8 shows the play icon.
        private int lastState = 0;

        @Override
        public void onStateChanged(VideoPlayer videoPlayer, int state, ExtraInfo extraInfo) {
            // Pause icon in state 2, or in state 1 or 8 when it directly follows state 2
            if (state == 2
                    || ((state == 1 || state == 8) && lastState == 2)) {
                playPauseButton.setImageResource(R.drawable.ic_player_control_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.ic_player_control_play);
            }
            this.lastState = state;
        }
    };

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        // Only one listener is kept; a new one replaces the last.
        controller.seekBarChangeListener = listener;
    }
}
