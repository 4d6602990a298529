package com.veltadex.juvenile.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Space
import com.veltadex.juvenile.ui.base.dpToPx
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.constant.SpinnerStyle
import com.scwang.smart.refresh.layout.simple.SimpleComponent

class TranslucentRefreshHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SimpleComponent(context, attrs, defStyleAttr), RefreshHeader {
    private var spacer: View? = null

    // The header is an empty 300dp spacer, so the content behind it shows through.
    override fun getView(): View {
        // The Space is built on the first call and kept, so the layout adds, measures and places
        // the same view.
        return spacer ?: Space(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.dpToPx(300F)
            )
        }.also { spacer = it }
    }

    /**
     * The header translates along with the pulled content.
     */
    override fun getSpinnerStyle(): SpinnerStyle = SpinnerStyle.Translate
}
