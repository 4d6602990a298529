/*
 * Attached to a range of text, this span recolours that range, removes its underline, and passes
 * the tapped view to the lambda.
 */
package com.veltadex.juvenile.ui.slideguide

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * A link in [color], without underline, that runs [onClick] when tapped.
 */
class ClickableLinkSpan(private val color: Int, private val onClick: (View) -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) {
        onClick.invoke(widget)
    }

    override fun updateDrawState(ds: TextPaint) {
        // Replaces the link colour that ClickableSpan would otherwise take from the paint's
        // linkColor.
        ds.color = color
        ds.isUnderlineText = false
    }
}
