package com.veltadex.juvenile.ui.slideguide

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class GuideAnimatorListener : AnimatorListenerAdapter() {

  private var cancelled = false

  override fun onAnimationCancel(animation: Animator) {
    cancelled = true
  }

  override fun onAnimationEnd(animation: Animator) {
    // Each end restarts the same set after a 1000 ms delay, so the cursor motion repeats until the
    // set is cancelled.
    if (cancelled) return
    animation?.startDelay = 1000
    animation?.start()
  }
}
