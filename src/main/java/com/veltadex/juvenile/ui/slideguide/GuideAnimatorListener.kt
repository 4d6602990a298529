package com.veltadex.juvenile.ui.slideguide

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class GuideAnimatorListener : AnimatorListenerAdapter() {

  override fun onAnimationEnd(animation: Animator?) {
    // Each end restarts the same set after a 1000 ms delay, so the cursor motion repeats.
    animation?.startDelay = 1000
    animation?.start()
  }
}
