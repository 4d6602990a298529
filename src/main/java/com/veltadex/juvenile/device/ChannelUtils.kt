/*
 * Looks up the distribution channel string stored in the installed APK file at
 * applicationInfo.sourceDir through ArchiveMetaReader. It uses a default when the APK has none.
 */
package com.veltadex.juvenile.device

import android.content.Context
import com.veltadex.channel.apk.exception.ApkSignatureException
import com.veltadex.archive.ArchiveMetaReader
import java.io.File
import java.io.IOException

/**
 * Reads the distribution channel of the installed APK: the V2 signing block first, then the V1 entry.
 */
object ChannelUtils {

    fun readChannel(context: Context, default: String = "QDDEV"): String {
        // A blank result moves on to the next source: first the V2 signing block, then the V1
        // entry, then the default. Exceptions the readers do not catch are swallowed here, which
        // keeps the last value assigned.
        var channel = default
        try {
            channel = readV2Channel(context)
            if (channel.isBlank()) {
                channel = readV1Channel(context)
            }
            if (channel.isBlank()) {
                channel = default
            }
        } catch (ignore: Exception) {
        }
        return channel
    }

    fun readV2Channel(context: Context): String {
        try {
            val zip = File(context.applicationInfo.sourceDir)
            // A null result, an IOException and an ApkSignatureException all become an empty
            // string, which readChannel treats as not found.
            return ArchiveMetaReader.readSigningBlockString(zip) ?: ""
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ApkSignatureException) {
            e.printStackTrace()
        }
        return ""
    }

    fun readV1Channel(context: Context): String {
        try {
            val zip = File(context.applicationInfo.sourceDir)
            // Finds the meta entry matched by "gkchannel", with the same empty-string fallback.
            return ArchiveMetaReader.findMetaEntryName(zip, "gkchannel") ?: ""
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ApkSignatureException) {
            e.printStackTrace()
        }
        return ""
    }


}
