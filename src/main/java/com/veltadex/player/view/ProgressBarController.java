/*
 * Animates a ProgressBar or SeekBar toward its max with a linear ValueAnimator, so the bar
 * advances on its own. Dragging a bound SeekBar stops the animation, and releasing it calls
 * onSeekStopped. Every SeekBar event is also passed to seekBarListener when one is set.
 */
package com.veltadex.player.view;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.SeekBar;

public abstract class ProgressBarController {
    private ProgressBar progressBar;
    private ValueAnimator progressAnimator;
    private boolean isTracking = false;
    public SeekBar.OnSeekBarChangeListener seekBarListener;

    private ValueAnimator.AnimatorUpdateListener animationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // During a drag the animator cancels itself on its first frame, so it never moves the
            // thumb under the finger; it stays stopped until animateProgress runs again.
            if (isTracking) {
                animation.cancel();
                return;
            }
            int value = (int) animation.getAnimatedValue();
            setProgress(value);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
            if (seekBarListener != null) {
                seekBarListener.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isTracking = true;
            if (seekBarListener != null) {
                seekBarListener.onStartTrackingTouch(seekBar);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Runs while isTracking is still true, so an animation started from inside it cancels
            // itself on its first frame.
            onSeekStopped(seekBar);
            isTracking = false;
            if (seekBarListener != null) {
                seekBarListener.onStopTrackingTouch(seekBar);
            }
        }
    };

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * A SeekBar is also a ProgressBar, so it becomes the driven bar; this replaces any change
     * listener already set on it.
     */
    public void bindSeekBar(SeekBar seekBar) {
        setProgressBar(seekBar);
        seekBar.setOnSeekBarChangeListener(seekChangeListener);
    }

    protected void onSeekStopped(SeekBar seekBar) {

    }

    protected void setProgress(int progress) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(progress);
        }
    }

    protected void setSecondaryProgress(int progress) {
        if (this.progressBar != null) {
            this.progressBar.setSecondaryProgress(progress);
        }
    }

    protected void setMax(int max) {
        if (this.progressBar != null) {
            this.progressBar.setMax(max);
        }
    }

    protected int getMax() {
        if (this.progressBar != null) {
            return this.progressBar.getMax();
        }
        return 0;
    }

    public void cancelAnimation() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progressAnimator.removeAllUpdateListeners();
            progressAnimator = null;
        }
    }

    protected void animateProgress(int start, float speed) {
        // Duration in ms is the remaining distance over speed: max 60000, start 15000 and speed
        // 2.0 give 22500 ms.
        int duration = (int) ((getMax() - start) / speed);
        // Overwrites progressAnimator without cancelling it, so callers cancel any running
        // animation first.
        progressAnimator = ValueAnimator.ofInt(start, getMax());
        // A start past max gives a negative duration, which is clamped because setDuration rejects
        // negatives.
        progressAnimator.setDuration(Math.max(duration, 0));
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(animationUpdateListener);
        progressAnimator.start();
    }
}
