/*
 * Builds one two-button alert that sends the user to the app's notification settings, and decides
 * when to show it. showNotificationAlert shows it unconditionally; maybeShowFollowAlert shows it
 * while notifications are off and that variant has not been declined; maybeShowCountAlert shows it
 * while notifications are off, it has been declined fewer than three times and at least seven days
 * passed since the previous check. createDialog attaches listeners that log an analytics event
 * tagged with start_type and pass the click on to an optional extra listener. The follow and count
 * variants use that listener to record a Cancel press in the default shared preferences.
 */
package com.veltadex.juvenile.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.notificationsetting.NotificationSettingFragment
import org.threeten.bp.LocalDate

object NotificationAlert {

    fun showNotificationAlert(context: Context) {
        val dialog = createDialog(context, startType = "type1")
        dialog.show()
    }

    /**
     * Settings button: opens the system notification settings first, then runs the extra listener,
     * then logs the click.
     */
    private class OkClickListener(
        private val context: Context,
        private val listener: DialogInterface.OnClickListener?,
        private val startType: String
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            NotificationSettingFragment.openAppNotificationSettings(context)
            listener?.onClick(dialog, which)
            AnalyticsManager.getOrCreate(context).dispatchEvent(
                action = "click_alert_ok_button",
                data = listOf(
                    kotlin.Pair("alert_type", "notification_alert"),
                    kotlin.Pair("start_type", startType)
                )
            )
        }
    }

    /**
     * Cancel button: runs the extra listener, then logs the click; nothing else changes here.
     */
    private class CancelClickListener(
        private val listener: DialogInterface.OnClickListener?,
        private val context: Context,
        private val startType: String
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            listener?.onClick(dialog, which)
            AnalyticsManager.getOrCreate(context).dispatchEvent(
                action = "click_alert_cancel_button",
                data = listOf(
                    kotlin.Pair("alert_type", "notification_alert"),
                    kotlin.Pair("start_type", startType)
                )
            )
        }
    }

    /**
     * The same listener is handed both buttons, so it must check which itself; startType only tags
     * the analytics events.
     */
    private fun createDialog(
        context: Context,
        listener: DialogInterface.OnClickListener? = null,
        startType: String = "type0"
    ): Dialog {
        return AlertDialog.Builder(context)
            .setTitle(R.string.account_setting_notification_dialog_title)
            .setMessage(R.string.account_setting_notification_dialog_content)
            .setPositiveButton(
                R.string.account_setting_notification_dialog_positive,
                OkClickListener(context, listener, startType)
            )
            .setNegativeButton(
                R.string.action_cancel,
                CancelClickListener(listener, context, startType)
            ).create()
    }

    fun maybeShowFollowAlert(context: Context): Boolean {
        // Once the user taps Cancel in this variant, the stored flag keeps it from showing again,
        // even if notifications stay off.
        return if (!PushManager.areNotificationsEnabled(context)
            && !context.getDefaultPrefs().getBoolean(
                PreferenceKey.NOTIFICATION_SWITCH_ALERT_FOLLOW_DENIED.name,
                false
            )
        ) {
            val dialog = createDialog(context, FollowDeniedListener(context), startType = "type2")
            dialog.show()
            true
        } else {
            false
        }
    }

    /**
     * Records only a Cancel press; tapping the settings button leaves the flag unset, so the alert
     * can return while notifications remain off.
     */
    private class FollowDeniedListener(
        private val context: Context
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                context.getDefaultPrefs().edit {
                    putBoolean(
                        PreferenceKey.NOTIFICATION_SWITCH_ALERT_FOLLOW_DENIED.name, true
                    )
                }
            }
        }
    }

    /**
     * Stores the count read when the alert was built plus one, so count 2 becomes 3, and
     * maybeShowCountAlert then stops because it needs count < 3.
     */
    private class CountListener(
        private val context: Context,
        private val count: Int
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                context.getDefaultPrefs().edit {
                    putInt(
                        PreferenceKey.NOTIFICATION_SWITCH_ALERT_COUNT.name, count + 1
                    )
                }
            }
        }
    }

    fun maybeShowCountAlert(context: Context): Boolean {
        val count = context.getDefaultPrefs().getInt(
            PreferenceKey.NOTIFICATION_SWITCH_ALERT_COUNT.name, 0
        )
        // lastDate must be read before the timestamp below is overwritten. With no stored value,
        // it defaults to the current LocalDate.now() value.
        val lastDate = LocalDate.parse(
            context.getDefaultPrefs().getString(
                PreferenceKey.NOTIFICATION_SWITCH_ALERT_TIMESTAMP.name,
                LocalDate.now().toString()
            )
        )
        // An alert shows only if the previous check fell on or before this date.
        val weekAgo = LocalDate.now().minusDays(7L)
        // The timestamp is refreshed on every check, whether or not the alert shows.
        context.getDefaultPrefs().edit {
            putString(
                PreferenceKey.NOTIFICATION_SWITCH_ALERT_TIMESTAMP.name,
                LocalDate.now().toString()
            )
        }
        // Example: previous check on day 1 and today day 8 gives weekAgo day 1, compareTo returns
        // 0 and the alert shows; on day 7 it would not. Because every call refreshes the stored
        // date, it takes a gap of seven days without any check, and on first run lastDate is
        // today, so nothing shows.
        if (!PushManager.areNotificationsEnabled(context) && count < 3 && lastDate.compareTo(weekAgo) <= 0) {
            val dialog = createDialog(context, CountListener(context, count), startType = "type3")
            dialog.show()
            return true
        } else {
            return false
        }
    }
}
