/*
 * View holder for an item_setting_info row, adding the info text and icon to the inherited title.
 */
package com.veltadex.juvenile.ui.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltadex.juvenile.R

class InfoViewHolder(rootView: View) : SettingViewHolder(rootView) {

    val infoView: TextView = rootView.findViewById(R.id.info)
    val iconView: ImageView = rootView.findViewById(R.id.icon)

}
