/*
 * Adapts a Kotlin lambda to View.OnClickListener, passing each clicked view straight through.
 */
package com.veltadex.juvenile.ui.player

import android.view.View

private class ClickAdapter(private val listener: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        listener(view)
    }
}
