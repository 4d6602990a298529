/*
 * Shows a mobile-data warning dialog that cannot be dismissed without a button, with both buttons
 * sent to the caller's listener. Callers ask shouldWarnFor first: it is true only when preferences
 * exist, the time stored under TRAFFIC_WARNING is not today, the device is not on Wi-Fi and this
 * instance's dialog is not already showing. This class reads that stored time but does not write
 * it.
 */
package com.veltadex.juvenile.ui.dialog

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.veltadex.juvenile.R
import com.veltadex.juvenile.device.isSameDay
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.base.isWifiConnected
import java.util.GregorianCalendar

class TrafficWarning(private val clickListener: DialogInterface.OnClickListener) {

    /**
     * Built on the first show and reused afterwards, so later calls keep the Context from that
     * first call.
     */
    private var dialog: AlertDialog? = null

    // Warns only when not warned today, not on Wi-Fi and no warning is already showing.
    private fun shouldWarn(preferences: SharedPreferences?, isWifi: Boolean) = when {
        preferences == null  -> false
        // A missing value defaults to 0, the epoch, which is never today, so the first check
        // warns.
        GregorianCalendar.getInstance().apply { timeInMillis = preferences.getLong(PreferenceKey.TRAFFIC_WARNING.name, 0) }.isSameDay(
            GregorianCalendar.getInstance()
        ) -> false
        isWifi -> false
        isShowing() -> false
        else -> true
    }

    fun shouldWarnFor(fragment: Fragment): Boolean = shouldWarn(fragment.getDefaultPrefs(), fragment.isWifiConnected())

    fun show(context: Context) {
        if (dialog == null) {
            dialog = buildDialog(context, clickListener).create()
        }

        dialog?.show()
    }

    fun isShowing(): Boolean = dialog?.isShowing ?: false

    /**
     * Not cancelable, so back presses and outside taps are ignored and the user must choose one of
     * the two buttons.
     */
    private fun buildDialog(context: Context, listener: DialogInterface.OnClickListener) =
        AlertDialog.Builder(context)
            .setTitle(R.string.traffic_warning_title)
            .setMessage(R.string.traffic_warning_message)
            .setPositiveButton(R.string.traffic_warning_positive, listener)
            .setNegativeButton(R.string.traffic_warning_negative, listener)
            .setCancelable(false)
}
