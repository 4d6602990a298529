/*
 * Builds a notification settings screen with one info row and two switch rows. The info row opens
 * the system notification settings, and the switches are for followed-content and recommended
 * pushes. initViews creates the rows, attaches an observer to the view model's notificationConfig
 * and then asks it to load. Each delivered config sets the switches, adds their rows the first
 * time and attaches analytics listeners. onResume reflects the system notification permission in
 * the info text and in whether the switches are enabled. onStop sends the switch states back
 * through the view model.
 */
package com.veltadex.juvenile.ui.notificationsetting

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.ui.base.BaseFragment
import com.veltadex.juvenile.ui.dialog.NotificationAlert
import com.veltadex.juvenile.ui.model.UserPushConfig
import com.veltadex.juvenile.ui.widget.InfoViewHolder
import com.veltadex.juvenile.ui.widget.SettingViewHolder
import com.veltadex.juvenile.ui.widget.SwitchViewHolder
import kotlinx.android.synthetic.main.fragment_notification_setting.*

class NotificationSettingFragment : BaseFragment() {
    companion object {

        fun newInstance(): NotificationSettingFragment {
            return NotificationSettingFragment()
        }

        /**
         * Chooses the settings intent by API level. O and above use the platform APP_PACKAGE
         * extra; Lollipop through N_MR1 use the "app_package" and "app_uid" extras; older versions
         * go straight to the app details screen. The context must be non-null, because the resolve
         * step below dereferences it with !!.
         */
        fun openAppNotificationSettings(context: Context?) {
            val intent = Intent()
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("android.provider.extra.APP_PACKAGE", context?.packageName)
                }
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("app_package", context?.packageName)
                    intent.putExtra("app_uid", context?.applicationInfo?.uid)
                }
                else -> {
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:${context?.packageName}")
                }
            }
            // Built on every call but started only when the chosen intent resolves to no activity.
            val detailsIntent = Intent()
            detailsIntent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            detailsIntent.addCategory(Intent.CATEGORY_DEFAULT)
            detailsIntent.data = Uri.parse("package:${context?.packageName}")

            // Fall back to the app details screen when the notification settings screen can't be resolved
            if (intent.resolveActivity(context!!.packageManager) == null) {
                context.startActivity(detailsIntent)
            } else {
                context.startActivity(intent)
            }
        }
    }

    private lateinit var viewModel: NotificationSettingViewModel

    private lateinit var receiveNotification: InfoViewHolder
    private lateinit var followNotification: SwitchViewHolder
    private lateinit var recommendNotification: SwitchViewHolder

    override fun initViews() {
        // Scoped to this fragment, so notificationConfig keeps its value across view recreation
        // while the fragment lives.
        viewModel = ViewModelProviders.of(this)[NotificationSettingViewModel::class.java]

        back.setOnClickListener { activity?.onBackPressed() }

        // Unlike the switch rows, the info row is added to the container at once.
        receiveNotification = SettingViewHolder.createInfoHolder(container).apply {
            titleView.setText(R.string.account_setting_notification_receive)
            rootView.setOnClickListener {
                launchSystemSettings()
                // startActivity returns before the user acts in the settings screen, so the logged
                // status is the one from before any change made there.
                val nManager = NotificationManagerCompat.from(it.context)
                val on = nManager.areNotificationsEnabled()
                AnalyticsManager.getOrCreate(it.context).trackEvent("click_notification_button", parameters = mapOf("button_status" to if (on) "on" else "off"))
            }
        }
        container.addView(receiveNotification.rootView)

        // The switch rows are created here but are added to the container only when a config
        // arrives. Until then both switches default to checked. A tap on disabledMask shows the
        // notification alert.
        followNotification = SettingViewHolder.createSwitchHolder(container).apply {
            titleView.setText(R.string.account_setting_notification_follow)
            switchView.isChecked = true
            disabledMask.setOnClickListener { showNotificationAlert() }
        }
        recommendNotification = SettingViewHolder.createSwitchHolder(container).apply {
            titleView.setText(R.string.account_setting_notification_recommend)
            switchView.isChecked = true
            disabledMask.setOnClickListener { showNotificationAlert() }
        }

        // The observer is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed.
        observeNotificationConfig()
        viewModel.loadNotificationConfig()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the system settings screen refreshes the text
        // and the switch state.
        refreshNotificationStatus()
        context?.let {
            AnalyticsManager.getOrCreate(it).onPageStart("推送设置页")
        }
    }

    override fun onPause() {
        super.onPause()
        context?.let {
            AnalyticsManager.getOrCreate(it).onPageEnd("推送设置页")
        }
    }

    override fun onStop() {
        super.onStop()
        // Runs on every stop once the config has loaded, whether or not a switch changed. Before
        // that the switches hold only the defaults set in initViews, so nothing is saved.
        if (viewModel.notificationConfig.value == null) return
        // What gets saved is the current switch states, not the loaded config.
        val followConfig = followNotification.switchView.isChecked
        val recommendConfig = recommendNotification.switchView.isChecked
        viewModel.saveNotificationConfig(
                UserPushConfig(
                        receiveFollow = followConfig,
                        receiveRecommend = recommendConfig
                )
        )
    }

    override fun getLayoutRes(): Int = R.layout.fragment_notification_setting

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun observeNotificationConfig() {
        // This observer can fire more than once, because each successful save sets the value
        // again. The indexOfChild checks add the divider and both rows only on the first delivery.
        // Later deliveries just set the checked states.
        viewModel.notificationConfig.observe(viewLifecycleOwner, Observer { config ->
            followNotification.switchView.isChecked = config.receiveFollow
            recommendNotification.switchView.isChecked = config.receiveRecommend

            if (container.indexOfChild(followNotification.rootView) == -1) {
                container.addView(SettingViewHolder.createDivider(container))
                container.addView(followNotification.rootView)
            }
            if (container.indexOfChild(recommendNotification.rootView) == -1) {
                container.addView(recommendNotification.rootView)
            }

            // The listener is replaced on each delivery and only logs an analytics event. The
            // value itself is saved in onStop.
            followNotification.switchView.setOnCheckedChangeListener { it, isChecked ->
                AnalyticsManager.getOrCreate(it.context).trackEvent("switch_follow_notification",
                        parameters = mapOf("switch_status" to if (isChecked) "on" else "off"))
            }

            recommendNotification.switchView.setOnCheckedChangeListener { it, isChecked ->
                AnalyticsManager.getOrCreate(it.context).trackEvent("switch_recommend_notification",
                        parameters = mapOf("switch_status" to if (isChecked) "on" else "off"))
            }

        })
    }

    private fun refreshNotificationStatus() {
        // The system-level permission decides the info text and whether the switches can be used,
        // whatever the saved config says.
        val enable = PushManager.areNotificationsEnabled(context)
        receiveNotification.infoView.setText(if (enable) R.string.account_setting_notification_receive_on else R.string.account_setting_notification_receive_off)

        // When notifications are off, both switches are disabled.
        followNotification.enableSwitch(enable)
        recommendNotification.enableSwitch(enable)

        // This status event is sent on every resume, not only when the permission changes.
        context?.let {
            AnalyticsManager.getOrCreate(it).trackEvent(eventName = "notification_status", parameters = mapOf("status" to if (enable) "open" else "close"))
        }
    }

    private fun launchSystemSettings() {
        // Passes the fragment's context, which may be null, and openAppNotificationSettings
        // requires it to be non-null.
        openAppNotificationSettings(context)
    }

    private fun showNotificationAlert() {
        // The alert is shown only while the fragment is attached to a context.
        context?.let {
            NotificationAlert.showNotificationAlert(context = it)
        }
    }


}
