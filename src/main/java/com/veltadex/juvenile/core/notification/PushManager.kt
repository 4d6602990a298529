/*
 * Picks a push backend for the device, registers the account alias and tags with it, turns
 * incoming payloads into shown notifications, and reports notification taps to analytics.
 * startPush must run before updateRegistration, showNotification or sendPassThrough, because they
 * all read the lateinit pushProvider. onNotificationClicked checks initialization itself instead.
 * showNotification asks the provider for a PushMessage, builds the Notification on the io
 * scheduler, where the large-icon download blocks, then posts it on the main thread and may set
 * the launcher badge. Tap handling reads the JSON payload from the intent extras and turns its url
 * into at most one identifying analytics pair.
 */
package com.veltadex.juvenile.core.notification

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleOnSubscribe
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Patterns
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import cn.jpush.android.api.JPushInterface
import com.google.gson.JsonParser
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.device.DeviceBrand
import com.veltadex.juvenile.model.ApiResponse
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.navigator.LinkRouter
import com.veltadex.juvenile.ui.slideguide.ImageLoader
import me.leolin.shortcutbadger.ShortcutBadger
import kotlin.random.Random

object PushManager {

    /**
     * Assigned only by startPush; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pushProvider: PushProvider
        private set

    fun startPush(context: Context) {
        // Order matters: a MIUI device gets MiPush even when HMS is also supported, and JPush is
        // the fallback for every other device.
        pushProvider = when {
            DeviceBrand.isMiui -> {
                AppLogger.instance.debug(this, "start MiPush service")
                MiPushProvider()
            }
            HuaweiPushProvider.isSupported() -> {
                AppLogger.instance.debug(this, "start HMSPush service")
                HuaweiPushProvider()
            }
            else -> {
                AppLogger.instance.debug(this, "start JPush service")
                JPushProvider()
            }
        }
        pushProvider.init(context)
    }

    fun areNotificationsEnabled(context: Context?): Boolean {
        // A null context is reported as enabled, so getTags would not add the opt-out tag for it.
        return context?.let { NotificationManagerCompat.from(it).areNotificationsEnabled() } ?: true
    }

    /**
     * The result always contains "all"; for example, with system notifications off and the
     * recommend preference false it is {all, not_receive_msg, not_receive_recommend}.
     */
    private fun getTags(context: Context): Set<String> {
        val tags = mutableSetOf<String>()
        tags.add("all")
        if (!areNotificationsEnabled(context)) tags.add("not_receive_msg")
        val prefs = getDefaultPrefs(context)
        // A missing preference defaults to true, so the recommend opt-out tag is added only after
        // an explicit false.
        if (prefs != null && !prefs.getBoolean(PreferenceKey.NOTIFICATION_RECEIVE_RECOMMEND.name, true)) {
            tags.add("not_receive_recommend")
        }
        return tags.toSet()
    }

    private fun getAccountId(context: Context): String {
        // A missing prefs object and a missing key both give an empty string, which
        // updateRegistration treats as no signed-in account.
        val prefs = getDefaultPrefs(context) ?: return ""
        return prefs.getString(PreferenceKey.ACCOUNT_ID.name, "") ?: ""
    }

    fun updateRegistration(context: Context) {
        val accountId = getAccountId(context)
        val tags = getTags(context)
        if (pushProvider is JPushProvider) {
            (pushProvider as JPushProvider).resetRequestCode()
        }
        // A blank id, as left after logout removes ACCOUNT_ID, unbinds the alias instead of
        // binding an empty one.
        if (accountId.isBlank()) {
            AppLogger.instance.debug(this, "remove alias")
            pushProvider.unbindAlias(context)
        } else {
            AppLogger.instance.debug(this, "register alias $accountId")
            pushProvider.bindAlias(context, accountId)
        }
        if (tags.isEmpty()) {
            AppLogger.instance.debug(this, "clean all tags")
            pushProvider.clearTags(context)
        } else {
            AppLogger.instance.debug(this, "register tags $tags")
            pushProvider.bindTags(context, tags)
        }
    }

    fun clearBadge(context: Context) {
        ShortcutBadger.removeCount(context)
    }

    fun <T> showNotification(context: Context?, payload: T) {
        context ?: return
        val pushMessage = pushProvider.buildNotification(context, payload)
        // The emitter blocks on the image download, so it runs on the io scheduler, and only the
        // display step returns to the main thread.
        val single = Single.create(PushNotificationEmitter(pushMessage, context))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
        single.subscribeSingle(
                NotificationDisplayer(context)::displayNotification,
                IgnoreResult::ignore
        )
    }

    fun <T> sendPassThrough(context: Context?, payload: T) {
        context ?: return
        pushProvider.sendPassThrough(context, payload)
    }

    private class PushNotificationEmitter(
            private val pushMessage: PushMessage,
            private val context: Context
    ) : SingleOnSubscribe<Notification> {
        /**
         * get() waits for the bitmap; any load failure is caught, leaves largeIcon null, and the
         * notification is still built without it.
         */
        override fun subscribe(it: SingleEmitter<Notification>) {
            val largeIcon = pushMessage.largeIconUrl?.let {
                try {
                    ImageLoader.with(context)
                            .asBitmap()
                            .load(it)
                            .submit()
                            .get()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            val builder = NotificationCompat.Builder(context, context.getString(R.string.default_notification_channel_id))
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(pushMessage.title)
                    .setContentText(pushMessage.message)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pushMessage.pendingIntent)
            if (largeIcon != null) builder.setLargeIcon(largeIcon)
            it.onSuccess(builder.build())
        }
    }

    private class NotificationDisplayer(private val context: Context) {
        fun displayNotification(notification: Notification) {
            // A new random id on each call, so a new notification normally adds its own entry
            // instead of replacing an earlier one.
            NotificationManagerCompat.from(context).notify(
                    Random.nextInt(),
                    notification
            )
            // The badge is set to 1, not incremented, and only below Android O or when the Huawei
            // launcher is the default.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    DeviceBrand.isHuaweiLauncherDefault(context)) {
                ShortcutBadger.applyCount(context, 1)
            }
        }
    }

    fun onNotificationClicked(context: Context, intent: Intent?) {
        // Returns early when startPush has not run yet, because reading pushProvider would
        // otherwise throw.
        if (intent == null || !this::pushProvider.isInitialized) return

        val reportId = intent.getStringExtra("key_message_id")
        // The open is reported to JPush only when JPush is the active backend and the message id
        // is non-blank.
        if (pushProvider is JPushProvider &&
                reportId != null && !reportId.isBlank()) {
            JPushInterface.reportNotificationOpened(context, reportId)
        }

        val payload = intent.getStringExtra("key_message_payload")
        if (payload != null) {
            try {
                val json = JsonParser().parse(payload).asJsonObject
                // If "url" or "push_type" is absent, json[...] is null and asString throws, so the
                // catch below drops the whole analytics event.
                val url = json["url"].asString
                val pushType = json["push_type"].asString
                val pairs = mutableListOf<Pair<String, String>>()
                if (pushType != null) {
                    pairs.add("push_type" to pushType)
                }

                // The first match wins, checked in the order article, author, tag, then any web
                // URL, and the last capture group supplies the id; for example, an article url
                // yields push_type plus video_id.
                var matcher = LinkRouter.articlePattern.matchEntire(url)
                if (matcher != null) {
                    pairs.add("video_id" to matcher.groupValues.last())
                } else {
                    matcher = LinkRouter.authorPattern.matchEntire(url)
                    if (matcher != null) {
                        pairs.add("author_id" to matcher.groupValues.last())
                    } else {
                        matcher = LinkRouter.tagPattern.matchEntire(url)
                        if (matcher != null) {
                            pairs.add("label_id" to matcher.groupValues.last())
                        } else if (Patterns.WEB_URL.matcher(url).matches()) {
                            pairs.add("web_site" to url)
                        }
                    }
                }
                // The event is sent only when at least one pair was collected.
                if (pairs.isNotEmpty()) {
                    AnalyticsManager.getOrCreate(context).dispatchEvent(
                            "click_push_notification",
                            pairs
                    )
                }
            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * Returns null when the intent, the payload extra or push_type is missing, or when the payload
     * is not a JSON object.
     */
    fun getPushType(intent: Intent?): String? {
        val payload = intent?.getStringExtra("key_message_payload")
        if (payload != null) {
            try {
                val json = JsonParser().parse(payload).asJsonObject
                return json["push_type"].asString
            } catch (ignore: Exception) {
                return null
            }
        }
        return null
    }

    private object IgnoreResult {
        fun ignore(it: ApiResponse) = Unit
    }
}
