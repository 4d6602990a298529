/*
 * Base for settings rows, holding the root view and its title. The companion inflates info and
 * switch rows without attaching them, so the caller adds them, and builds a plain divider in code.
 */
package com.veltadex.juvenile.ui.widget

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.dpToPx

abstract class SettingViewHolder(val rootView: View) {

    val titleView: TextView = rootView.findViewById(R.id.title)

    companion object Factory {
        fun createInfoHolder(parent: ViewGroup): InfoViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_setting_info, parent, false)
            return InfoViewHolder(view)
        }

        fun createDivider(parent: ViewGroup): View {
            val divider = View(parent.context)
            divider.setBackgroundColor(Color.parseColor("#f4f5f5"))
            // A full-width divider 10dp tall, light grey.
            val height = dpToPx(parent.context, 10f)
            val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
            divider.layoutParams = lp
            return divider
        }

        fun createSwitchHolder(parent: ViewGroup): SwitchViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_setting_switch, parent, false)
            return SwitchViewHolder(view)
        }

    }
}
