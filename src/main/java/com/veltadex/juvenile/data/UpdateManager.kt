/*
 * Builds an update check from two sources. The update-prompt service supplies the version, the
 * text and the prompt type, while a per-channel JSON file fetched with a plain OkHttp call
 * supplies the download link. The last successful result is kept in updateInfo for later readers.
 * AppVersion parses version strings into numeric parts so that they can be ordered and compared.
 */
package com.veltadex.juvenile.data

import com.google.gson.JsonParser
import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.service.UpdatePromptService
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.Request

object UpdateManager {
    /**
     * Stays null until a checkUpdate call succeeds, and a failure leaves the previous value in
     * place.
     */
    var updateInfo: UpdateInfo? = null
        private set

    fun checkUpdate(channel: String): Single<UpdateInfo> {
        val updatePromptService = ApiClient.getInstance()
            .getService(UpdatePromptService::class.java)
        return updatePromptService.getUpdatePrompt(null).map {
            // The download URL is fetched synchronously here, so this map blocks its thread for
            // the whole HTTP call, and a network exception thrown there fails the returned Single.
            UpdateInfo(
                url = fetchDownloadUrl(channel),
                version = AppVersion(it.clientVersion),
                content = it.promptContent,
                isForceUpdate = it.promptType == "forcibly"
            )
        }.doOnSuccess {
            updateInfo = it
        }
    }

    private fun fetchDownloadUrl(channel: String): String? {
        val url =
            "https://application-release.example/android/Juvenile/${channel.removeChannelPrefix()}.json?${System.currentTimeMillis()}"
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        val client = OkHttpClient.Builder()
            .build()
        return client.newCall(request).execute().use {
            if (it.isSuccessful) {
                try {
                    // A missing body or a missing url key throws inside this try and ends as null.
                    val json = JsonParser().parse(it.body()?.string())
                    if (json.isJsonObject) {
                        json.asJsonObject["url"].asString
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    null
                }

            } else {
                null
            }
        }
    }

    /**
     * For example, "gkchannel_abc" becomes "abc", while a name without the prefix is returned
     * unchanged.
     */
    private fun String.removeChannelPrefix(): String {
        val prefix = "gkchannel_"
        return if (startsWith(prefix)) {
            substring(prefix.length)
        } else {
            this
        }
    }

    data class UpdateInfo(
        val version: AppVersion,
        val content: String,
        val isForceUpdate: Boolean,
        val url: String?
    )

    class AppVersion(val version: String) : Comparable<AppVersion> {

        companion object {
            /**
             * Matches major.minor with an optional patch and suffix: "1.2.3-beta" gives 1, 2, 3
             * and the suffix "-beta", while "1.2" gives patch 0 and no suffix.
             */
            private val VERSION_PATTERN = Regex("([0-9]+)\\.([0-9]+)\\.?([0-9]+)?(.*)?")
        }

        private val valid: Boolean
        private val major: Int
        private val minor: Int
        private val patch: Int
        private val preRelease: Boolean

        init {
            val match = VERSION_PATTERN.matchEntire(version)
            // A string that does not match, such as "beta", is invalid with all parts zero, and it
            // compares by validity alone.
            if (match == null) {
                valid = false
                major = 0
                minor = 0
                patch = 0
                preRelease = true
            } else {
                valid = true
                val groupValues = match.groupValues
                major = groupValues[1].toIntOrNull() ?: 0
                minor = groupValues[2].toIntOrNull() ?: 0
                patch = groupValues[3].toIntOrNull() ?: 0
                // Any non-blank suffix counts as a pre-release, so "1.2.3-rc" sorts below "1.2.3".
                preRelease = groupValues[4].isNotBlank()
            }
        }

        // Unparsable versions sort below parsable ones; a pre-release sorts below its release.
        override fun compareTo(other: AppVersion): Int {
            if (this.valid && other.valid) {
                var r = major.compareTo(other.major)
                if (r != 0) return r
                r = minor.compareTo(other.minor)
                if (r != 0) return r
                r = patch.compareTo(other.patch)
                if (r != 0) return r
                if (preRelease == other.preRelease) {
                    return 0
                } else {
                    return if (preRelease) -1 else 1
                }
            } else if (!this.valid && !other.valid) {
                return 0
            } else {
                return if (!this.valid) -1 else 1
            }
        }

        override fun equals(other: Any?): Boolean {
            if (other is AppVersion) {
                return compareTo(other) == 0
            } else {
                return super.equals(other)
            }
        }

        // Equal versions hash alike, as equals compares the parsed parts.
        override fun hashCode(): Int {
            return if (valid) listOf(major, minor, patch, preRelease).hashCode() else 0
        }
    }
}
