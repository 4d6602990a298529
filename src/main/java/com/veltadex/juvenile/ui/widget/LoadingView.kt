/*
 * Lottie view used as a loading indicator. show makes it visible and can make the host activity's
 * window ignore touches, and hide reverses both. Neither does anything while the view is detached.
 */
package com.veltadex.juvenile.ui.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

class LoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : com.airbnb.lottie.LottieAnimationView(context, attrs, defStyle) {

    init {
        scaleType = ImageView.ScaleType.CENTER_INSIDE
    }

    fun show(blockTouches: Boolean = false) {
        if (isAttachedToWindow.not()) {
            return
        }

        visibility = View.VISIBLE

        // The flag applies to the whole activity window, so touches are ignored everywhere until
        // hide runs, and only when the context is an Activity.
        if (blockTouches) {
            activityWindow()?.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        }
    }

    fun hide() {
        if (isAttachedToWindow.not()) {
            return
        }

        visibility = View.GONE

        // The flag is cleared even if show never set it.
        activityWindow()?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private fun activityWindow(): Window? {
        val activity = context as? Activity
        return activity?.window
    }
}
