/*
 * Sets the system window insets as the left, top and right padding of the view it is attached to.
 */
package com.veltadex.juvenile.ui.discovery

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

object PaddingInsetsListener : OnApplyWindowInsetsListener {

    // Pads the view by the insets, keeping its own bottom padding
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        v.run {
            setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                v.paddingBottom
            )
        }
        // The insets are returned as they came in, not consumed, so child views still receive
        // them.
        return insets
    }
}
