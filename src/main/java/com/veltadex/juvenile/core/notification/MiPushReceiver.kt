/*
 * Hands the content of each MiPush pass-through message to PushManager.showNotification; other
 * message kinds keep the base receiver's handling.
 */
package com.veltadex.juvenile.core.notification

import android.content.Context
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

/**
 * MiPush hands a pass-through message to this receiver (declared in the manifest). Its content is
 * the payload JSON, shown as the app's own notification.
 */
class MiPushReceiver : PushMessageReceiver() {

    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        PushManager.showNotification(context, message.content)
    }
}
