/*
 * Click listener singleton whose onClick accepts a null view and does nothing.
 */
package com.veltadex.juvenile.ui.player

import android.view.View

private object StoryViewHolderClickListener6 : View.OnClickListener {
    override fun onClick(clickedView: View?) {

    }
}
