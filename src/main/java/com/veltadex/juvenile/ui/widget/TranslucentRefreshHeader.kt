package com.veltadex.juvenile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import com.veltadex.juvenile.ui.base.DensityUtils
import com.scwang.smartrefresh.layout.c.f_2
import com.scwang.smartrefresh.layout.constant.SpinnerStyle
import com.scwang.smartrefresh.layout.h.a_2

class TranslucentRefreshHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : a_2(context, attrs, defStyleAttr), f_2 {
    // The header is an empty 300dp spacer, so the content behind it shows through.
    override fun getView(): View {
        // A new Space is built on every call, so no view state is kept between calls.
        return Space(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtils.dp2px(context, 300F)
            )
        }
    }

    /**
     * The header translates along with the pulled content.
     */
    override fun getSpinnerStyle(): SpinnerStyle = SpinnerStyle.Translate
}
