/*
 * Sets up crash reporting, leak detection and the ThreeTen date library in every process of the
 * app, and runs all other setup only in the main process. There it starts push, clears the debug
 * switches of both ApiClient classes, sets up analytics with the channel read from the APK,
 * creates the default notification channel, registers the social sharing keys and installs a
 * lifecycle observer. The observer counts started activities. When the app comes back to the
 * foreground more than ten minutes after its last activity stopped, the observer relaunches
 * MainActivity with NEW_TASK and CLEAR_TOP.
 */
package com.veltadex.juvenile

import io.fabric.sdk.android.Fabric
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import androidx.multidex.MultiDexApplication
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.core.CrashlyticsCore
import com.veltadex.juvenile.client.ApiClient as Client
import com.veltadex.juvenile.network.ApiClient as NetApi
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.device.ChannelUtils
import com.veltadex.juvenile.ui.config.ApiConfig
import com.veltadex.library.social.SocialManager
import com.veltadex.library.social.SocialProvider
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class Juvenile : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        initLibraries()
        initCrashlytics()

        // ThreeTen must load its time-zone data before any org.threeten.bp call, such as
        // LocalDate.now in formatFollowTime, so it runs before the main-process check.
        com.jakewharton.threetenabp.AndroidThreeTen.init(this)

        // Other processes of the app also create this Application, so the rest of the setup runs
        // only in the process whose name equals the package name.
        if (isMainProcess()) {
            PushManager.startPush(this)

            initDebugState()
            initUmeng()
            createNotificationChannel()

            initSocialShare()

            registerLifecycleCallbacks()
        }

    }

    private fun initDebugState() {
        Client.enabled = false
        Client.debugLog = false
        NetApi.verboseFlag = false
        NetApi.loggingEnabled = false

        ApiConfig.init(this)
    }

    private fun initLibraries() {
        // LeakCanary analyzes heaps in its own process, and installing it there would make it
        // watch itself.
        if (!com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(this as Context)) com.squareup.leakcanary.LeakCanary.install(this)
    }

    private fun initCrashlytics() {
        // disabled(false) leaves Crashlytics reporting on.
        val crashlyticsKit = Crashlytics.Builder()
                .core(CrashlyticsCore.Builder().disabled(false).build())
                .build()
        Fabric.with(this, crashlyticsKit)
    }

    private fun initUmeng() {
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", ChannelUtils.readChannel(this), UMConfigure.DEVICE_TYPE_PHONE, null)
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL)
        MobclickAgent.openActivityDurationTrack(false)
    }

    /**
     * create NotificationChannel
     */
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so this step is skipped on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.default_notification_channel_id),
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.description = getString(R.string.notification_channel_description)
            channel.setShowBadge(true)
            // With the safe cast and safe call, the channel is not created if the service is not a
            // NotificationManager.
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.createNotificationChannel(channel)
        }
    }

    private fun initSocialShare() {
        SocialManager.shared.init(this, mapOf(
            SocialProvider.Platform.WeChat to SocialProvider.Config("YOUR_WECHAT_APP_ID"),
            SocialProvider.Platform.QQ to SocialProvider.Config("YOUR_QQ_APP_ID")
        ))
    }

    private fun isMainProcess(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = am.runningAppProcesses
        val mainProcessName = packageName
        val myPid = Process.myPid()
        for (info in processes) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        return false
    }

    private fun registerLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            // Counts activities between start and stop. A new activity starts before the previous
            // one stops, so the count reaches 0 only when all activities are stopped.
            private var activityCount: Int = 0
            // Wall-clock time of the last stop, or -1 when no background period is pending.
            private var stoppedAt: Long = -1

            private val idleTimeoutMillis = 600000L

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityStarted(activity: Activity) {
                // An activity opened with a "key_message_payload" extra skips the idle check. A
                // null intent also skips it, because null == false is false. The check runs before
                // the increment, so activityCount is 0 exactly on return from the background.
                if (activity?.intent?.hasExtra("key_message_payload") == false) {
                    returnToMainIfIdle()
                }
                activityCount++
            }

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {
                activityCount--
                if (activityCount <= 0) {
                    stoppedAt = System.currentTimeMillis()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}

            // Restarts from MainActivity when the app comes back after staying in the background too long
            private fun returnToMainIfIdle() {
                // Example: with the last stop at T, a start at T + 600001 ms gives elapse 600001,
                // which is over 600000, so the app restarts. A start at exactly T + 600000 does
                // not restart it.
                if (activityCount == 0 && stoppedAt != -1L) {
                    val elapse = System.currentTimeMillis() - stoppedAt
                    if (elapse > idleTimeoutMillis) {
                        stoppedAt = -1
                        val intent = MainActivity.newMainIntent(this@Juvenile)
                        // NEW_TASK is needed because this Application context starts the activity.
                        // The intent carries no home or timeline extra, so
                        // MainActivity.handleIntent falls through to the splash flow.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }
                }
            }
        })
    }

}
