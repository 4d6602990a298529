/*
 * Opens a new RedeemOrderListFragment through launchInHost, using the clicked view's context.
 */
package com.veltadex.juvenile.ui.redeem

import android.view.View

object OrderListClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        RedeemOrderListFragment.newInstance().launchInHost(view.context)
    }
}
