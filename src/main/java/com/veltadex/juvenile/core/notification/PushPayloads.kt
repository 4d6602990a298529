/*
 * Normalizes any payload to a JsonObject and derives from it both the intent a notification opens
 * and the notification's text. buildMessage wraps createIntent in a PendingIntent, and open starts
 * createIntent at once.
 */
package com.veltadex.juvenile.core.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.veltadex.juvenile.MainActivity
import com.veltadex.juvenile.R
import com.veltadex.juvenile.ui.navigator.LinkRouter
import kotlin.random.Random

/**
 * A push payload is a JSON object (or its text) with the keys title, message, large_icon, url,
 * push_type and message_id. Every provider reads it the same way.
 */
internal object PushPayloads {

    fun toJson(payload: Any?): JsonObject {
        return when (payload) {
            is JsonObject -> payload
            is String -> try {
                // Text that is not a JSON object becomes an empty object. "[1]" parses but
                // asJsonObject throws, and malformed text throws while parsing; both are caught.
                JsonParser().parse(payload).asJsonObject
            } catch (e: Exception) {
                JsonObject()
            }
            else -> JsonObject()
        }
    }

    private fun JsonObject.text(key: String): String? {
        val element = get(key)
        // asString also turns numbers into text, so a message_id of 42 reads as "42".
        return if (element == null || element.isJsonNull) null else element.asString
    }

    /**
     * The page the payload's url leads to (through LinkRouter), or the main screen. The extras are
     * the ones PushManager.onNotificationClicked and the idle restart read.
     */
    fun createIntent(context: Context, payload: Any?): Intent {
        val json = toJson(payload)
        val intent = json.text("url")?.let { LinkRouter().createIntent(context, it, json) }
            ?: MainActivity.newMainIntent(context)
        json.text("message_id")?.let { intent.putExtra("key_message_id", it) }
        intent.putExtra("key_message_payload", json.toString())
        // startActivity from a non-activity context, such as a receiver or service, needs this
        // flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return intent
    }

    fun buildMessage(context: Context, payload: Any?): PushMessage {
        val json = toJson(payload)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android 12 a PendingIntent must declare its mutability, and FLAG_IMMUTABLE
            // exists only from API 23, hence the version check.
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        // A distinct request code per message keeps earlier notifications' intents intact.
        val pendingIntent = PendingIntent.getActivity(context, Random.nextInt(), createIntent(context, json), flags)
        // A missing title falls back to the app name, and a missing message to an empty string.
        return PushMessage(
            json.text("title") ?: context.getString(R.string.app_name),
            json.text("message") ?: "",
            json.text("large_icon"),
            pendingIntent
        )
    }

    /**
     * A pass-through message opens its page at once.
     */
    fun open(context: Context, payload: Any?) {
        context.startActivity(createIntent(context, payload))
    }
}
