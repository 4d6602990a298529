/*
 * Receives HMS data messages and passes their data string straight to
 * PushManager.showNotification, with the service as the context.
 */
package com.veltadex.juvenile.core.notification

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

/**
 * HMS hands a data message to this service (declared in the manifest). Its data is the payload
 * JSON, shown as the app's own notification.
 */
class HmsPushService : HmsMessageService() {

    override fun onMessageReceived(message: RemoteMessage) {
        PushManager.showNotification(this, message.data)
    }
}
