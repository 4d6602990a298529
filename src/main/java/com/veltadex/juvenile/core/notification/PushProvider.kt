/*
 * Contract that each push backend implements; PushManager picks one in startPush, calls init, then
 * routes alias, tag and payload handling through it.
 */
package com.veltadex.juvenile.core.notification

import android.content.Context

interface PushProvider {

    fun init(context: Context)

    fun bindAlias(context: Context, alias: String)

    fun unbindAlias(context: Context)

    fun bindTags(context: Context, tags: Set<String>)

    fun clearTags(context: Context)

    fun <T> sendPassThrough(context: Context, payload: T)

    fun <T> buildNotification(context: Context, payload: T): PushMessage
}
