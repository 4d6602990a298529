/*
 * Pull-to-refresh header that builds its view in code: an optional white caption above a looping
 * Lottie loading animation, stacked in a vertical LinearLayout. headerTextRes and extraPaddingTop
 * are read only the first time getView builds the layout, so they must be set before the refresh
 * layout asks for the view, and later changes have no effect.
 */
package com.veltadex.juvenile.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.dpToPx
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

class LoadingHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : com.scwang.smart.refresh.layout.simple.SimpleComponent(context, attrs, defStyle), RefreshHeader {

    var headerTextRes: Int = -1
    var extraPaddingTop: Int = 0
    private lateinit var container: LinearLayout
    private lateinit var headerText: TextView
    private lateinit var animationView: LottieAnimationView

    override fun getView(): View {
        // The lateinit check acts as a build-once guard, so every later call returns the same
        // container.
        if (!::container.isInitialized) {
            container = LinearLayout(context)
            headerText = TextView(context)
            animationView = LottieAnimationView(context)
            container.gravity = Gravity.CENTER_HORIZONTAL
            container.orientation = LinearLayout.VERTICAL

            headerText.gravity = Gravity.CENTER
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            headerText.setTextColor(Color.WHITE)
            // Fixed caption padding of 25dp above and 10dp below, converted to pixels.
            val paddingTop = dpToPx(context, 25f)
            headerText.setPadding(0, paddingTop, 0, dpToPx(context, 10f))
            // -1 means no caption; GONE keeps the hidden text from taking space, so the animation
            // sits at the top.
            if (headerTextRes == -1) {
                headerText.text = ""
                headerText.visibility = View.GONE
            } else {
                headerText.setText(headerTextRes)
                headerText.visibility = View.VISIBLE
            }


            animationView.setAnimation(R.raw.common_loading)
            // loop forever
            animationView.repeatCount = LottieDrawable.INFINITE
            val size = context.resources.getDimensionPixelSize(R.dimen.common_loading_size)
            animationView.layoutParams = LinearLayout.LayoutParams(size, size)
            // Playback starts when the view is built and loops regardless of refresh state.
            animationView.playAnimation()

            container.addView(headerText)
            container.addView(animationView)

            // Only the top padding is adjustable; the sides and bottom stay 0.
            container.setPadding(0, extraPaddingTop, 0, 0)
        }
        return container
    }

    /**
     * Translate makes the header move together with the content as it is pulled.
     */
    override fun getSpinnerStyle(): SpinnerStyle = SpinnerStyle.Translate

    /**
     * The header waits 100 milliseconds after refresh ends before closing, whether or not the
     * refresh succeeded.
     */
    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        return 100
    }

}
