/*
 * Settings row with a checkbox and a mask image drawn over it when the switch is off.
 */
package com.veltadex.juvenile.ui.widget

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.base.setVisible

class SwitchViewHolder(rootView: View) : SettingViewHolder(rootView) {

    private var switchEnabled: Boolean = false
    val disabledMask: ImageView = rootView.findViewById(R.id.disabledMask)
    val switchView: CheckBox = rootView.findViewById(R.id.itemSwitch)

    /**
     * Keeps the checkbox's enabled state and the mask's visibility in step: the mask shows only
     * when the checkbox is disabled.
     */
    fun enableSwitch(enabled: Boolean) {
        switchEnabled = enabled
        switchView.isEnabled = switchEnabled
        disabledMask.setVisible(!switchEnabled)
    }
}
