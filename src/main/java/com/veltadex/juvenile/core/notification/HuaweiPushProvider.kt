/*
 * Drives HMS push for Huawei and Honor devices through the PushProvider calls. The token is
 * fetched off the main thread and, once non-blank, stored and bound to the account. Alias calls
 * rebind or clear that token, and topic calls keep the HMS subscriptions in step with an in-memory
 * topic set. init or connect must run first, because requestToken does nothing without a context.
 */
package com.veltadex.juvenile.core.notification

import android.app.Activity
import android.content.Context
import android.os.Build
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import com.veltadex.juvenile.data.UserRepository
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Huawei HMS push. HMS has no alias: the device token is bound to the account on the server
 * (UserRepository.bindPushToken). Tags are HMS topics.
 */
class HuaweiPushProvider : PushProvider {

    companion object {
        private const val APP_ID = "YOUR_HUAWEI_APP_ID"
        private const val TOKEN_SCOPE = "HCM"

        fun isSupported(): Boolean {
            // Case is ignored, so a MANUFACTURER of "Honor" or "huawei" also matches.
            return Build.MANUFACTURER.equals("HUAWEI", ignoreCase = true) ||
                    Build.MANUFACTURER.equals("HONOR", ignoreCase = true)
        }
    }

    /**
     * The current device token; null until HMS has given one, and again after deleteToken.
     */
    var token: String? = null
        private set

    private var appContext: Context? = null

    private val topics = mutableSetOf<String>()

    override fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun connect(activity: Activity) {
        appContext = activity.applicationContext
        requestToken()
    }

    /**
     * getToken blocks, so it runs on the io thread. A blank answer means no token is available.
     */
    fun requestToken() {
        val context = appContext ?: return
        // A Single cannot emit null, so a null token becomes blank and is then ignored instead of
        // reaching the error path.
        Single.fromCallable { HmsInstanceId.getInstance(context).getToken(APP_ID, TOKEN_SCOPE) ?: "" }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ newToken ->
                if (newToken.isNotBlank()) {
                    token = newToken
                    UserRepository.bindPushToken(newToken)
                }
            }, { it.printStackTrace() })
    }

    fun deleteToken(context: Context) {
        // The token is forgotten at once, while the deletion runs on the io thread and no result
        // is awaited. The server binding is not touched here.
        token = null
        val appContext = context.applicationContext
        Completable.fromAction { HmsInstanceId.getInstance(appContext).deleteToken(APP_ID, TOKEN_SCOPE) }
            .subscribeOn(Schedulers.io())
            .subscribe({}, { it.printStackTrace() })
    }

    override fun bindAlias(context: Context, alias: String) {
        // The alias is ignored: binding only resends the known token, and does nothing before one
        // arrives.
        token?.let { UserRepository.bindPushToken(it) }
    }

    override fun unbindAlias(context: Context) {
        if (token != null) {
            UserRepository.bindPushToken("")
        }
    }

    override fun bindTags(context: Context, tags: Set<String>) {
        val messaging = HmsMessaging.getInstance(context)
        // The stale topics are picked before topics is cleared. E.g. topics {a, b} with tags {b,
        // c} unsubscribes a, subscribes b and c, and leaves topics as {b, c}.
        for (topic in topics.filter { it !in tags }) {
            messaging.unsubscribe(topic)
        }
        for (tag in tags) {
            messaging.subscribe(tag)
        }
        topics.clear()
        topics.addAll(tags)
    }

    override fun clearTags(context: Context) {
        val messaging = HmsMessaging.getInstance(context)
        // Only topics recorded by this instance are removed, and the set starts empty with each
        // new instance.
        for (topic in topics) {
            messaging.unsubscribe(topic)
        }
        topics.clear()
    }

    override fun <T> sendPassThrough(context: Context, payload: T) {
        PushPayloads.open(context, payload)
    }

    override fun <T> buildNotification(context: Context, payload: T): PushMessage {
        return PushPayloads.buildMessage(context, payload)
    }
}
