/*
 * Forwards a JPush custom-message broadcast to PushManager.showNotification. getStringExtra gives
 * null when the message extra is missing, and that null is passed on as is.
 */
package com.veltadex.juvenile.core.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.JPushInterface

/**
 * JPush delivers a custom message by broadcast (declared in the manifest). Its text is the payload
 * JSON that PushPayloads reads, and it is shown as the app's own notification.
 */
class JPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        PushManager.showNotification(context, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE))
    }
}
