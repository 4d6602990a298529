package com.veltadex.juvenile.core.notification

import android.app.PendingIntent

/**
 * What a push provider turns a message into; PushManager shows it as a notification.
 */
data class PushMessage(
    val title: String,
    val message: String,
    val largeIconUrl: String?,
    val pendingIntent: PendingIntent
)
