/*
 * Lays a guide overlay over parentView and animates a cursor that rises 150 dp while fading in and
 * out. GuideAnimatorListener replays this with a 1000 ms gap until the set is cancelled. Tapping
 * the overlay dismisses it, and so does a timer after 6000 ms. Either path cancels the animation,
 * removes the view and calls listener.onDismiss.
 */
package com.veltadex.juvenile.ui.slideguide

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.dpToPx

class SlideGuide(private val parentView: ViewGroup) {

  interface OnDismissListener {
    fun onDismiss()
  }

  var listener: OnDismissListener? = null

  companion object {
    private const val DELAY_HIDE_INTERVAL: Long = 5000
  }

  private var guideView: View? = null

  private var animatorSet: AnimatorSet? = null

  fun showGuide() {
    // A repeat call while the overlay is attached and visible does nothing; otherwise a new
    // overlay is inflated and added.
    if (guideView != null && guideView?.parent != null && guideView?.visibility == View.VISIBLE) {
      return
    }

    guideView = LayoutInflater
        .from(parentView.context)
        .inflate(R.layout.layout_slide_guide, parentView, false)

    guideView?.setOnClickListener {
      animatorSet?.cancel()
      parentView.removeView(guideView)
      listener?.onDismiss()
    }

    parentView.addView(guideView)

    val cursor = guideView?.findViewById<View>(R.id.cursor)

    // The animation is posted so it starts after the overlay has been added; any earlier set is
    // cancelled first so two sets never drive the cursor.
    parentView.post {
      animatorSet?.cancel()

      animatorSet = AnimatorSet()
      // Timing: the rise takes 0 to 1000 ms, the fade-in 0 to 400 ms, and the fade-out 600 to 1000
      // ms, so the cursor appears, holds, then vanishes as it reaches the top.
      animatorSet?.play(
          ObjectAnimator.ofFloat(cursor, View.TRANSLATION_Y, 0f, -parentView.context.dpToPx(150f).toFloat())
              .apply {
                duration = 1000
              })
          ?.with(
              ObjectAnimator.ofFloat(cursor, View.ALPHA, 0f, 1f).apply {
                duration = 400
              }
          )
          ?.with(
              ObjectAnimator.ofFloat(cursor, View.ALPHA, 1f, 0f).apply {
                duration = 400
                startDelay = 600
              }
          )

      animatorSet?.addListener(GuideAnimatorListener())
      animatorSet?.start()
    }

    // The timeout is 5000 + 1000 = 6000 ms. The parent check makes it do nothing after a tap has
    // already removed the overlay, so onDismiss is not called twice for one overlay.
    guideView?.postDelayed(
        {
          if (guideView?.parent != null && guideView?.visibility == View.VISIBLE) {
            animatorSet?.cancel()
            parentView.removeView(guideView)
            listener?.onDismiss()
          }
        }, DELAY_HIDE_INTERVAL + 1000
    )
  }
}
