/*
 * Holds the selectable server environments and points the app's two API clients at the chosen one.
 * Each ApiConfig joins a host with per-service path prefixes, and apply pushes the resulting base
 * URLs into the matching client. The companion keeps the selected index, and init runs the startup
 * sequence: pick the default entry, restore the stored token, update push registration, add device
 * headers and, on older Android releases, swap in a TLS 1.2 capable HTTP client. Both clients get
 * the same token, headers and client.
 */
package com.veltadex.juvenile.ui.config

import android.content.Context
import android.os.Build
import android.widget.Toast
import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.Tls12SocketFactory
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.device.ChannelUtils
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.base.showToast
import java.security.KeyStore
import java.util.Arrays
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

data class ApiConfig(
    val name: String,
    val host: String,
    val paths: Map<String, String>
) {
    fun apply() {
        AppLogger.debug("ApiConfig", "Applying api config $name")
        // Only the "auth" and "web" keys are routed: "auth" goes to the network package's
        // ApiClient and "web" to the imported one. Any other key is ignored.
        for (path: String in paths.keys) {
            val url = buildUrl(path)
            when (path) {
                "auth" -> com.veltadex.juvenile.network.ApiClient.getInstance().run {
                    setBaseUrl(url)
                }
                "web" -> ApiClient.getInstance().run {
                    setBaseUrl(url)
                }
            }
        }
    }

    /**
     * Removes every "apis-" from the host, so an apis-app label becomes app; a host without that
     * text comes back unchanged.
     */
    val baseUrl: String
        get() = host.replace("apis-", "")

    /**
     * Plain concatenation, so id 42 gives baseUrl followed by share?article_id=42; it relies on
     * baseUrl ending in a slash, as every host in createConfigs does.
     */
    fun shareUrl(id: Long): String =
        baseUrl + "share?article_id=$id"

    /**
     * A key missing from paths yields the bare host.
     */
    private fun buildUrl(path: String): String = "$host${paths[path].orEmpty()}"

    companion object {
        /**
         * Built once on first access; currentIndex is a position in this list.
         */
        val default: List<ApiConfig> by lazy {
            createConfigs()
        }

        private var currentIndex: Int = 0

        val currentHost: String
            get() = getCurrentConfig().host

        fun getCurrentConfig(): ApiConfig = default[currentIndex]

        fun getCurrentIndex(): Int = currentIndex

        /**
         * An out-of-range index, including -1, is only logged. The current index and the clients'
         * base URLs stay unchanged.
         */
        fun setCurrentIndex(index: Int) {
            val count = default.size
            if (index >= 0 && count > index) {
                currentIndex = index
                getCurrentConfig().apply()
            } else {
                AppLogger.error("ApiConfig", "Invalid config index $index")
            }
        }

        fun init(context: Context) {
            // indexOfFirst returns -1 when no name matches, which setCurrentIndex rejects, leaving
            // index 0 without any apply call; with the list as built the match is at index 2.
            setCurrentIndex(default.indexOfFirst { config ->
                config.name == "正式环境v2"
            })
            // Either value is null when nothing was stored or no preferences are available, and
            // applyAuthToken then removes the Authorization header.
            val storedToken: String? = getDefaultPrefs(context)?.getString(PreferenceKey.TOKEN.name, null)
            val storedAccountId: String? = getDefaultPrefs(context)?.getString(PreferenceKey.ACCOUNT_ID.name, null)
            PushManager.updateRegistration(context = context)
            applyAuthToken(storedToken, storedAccountId)
            applyHeaders(context)
            applyTlsCompat(context = context)
        }

        /**
         * The session is saved first; a null or blank token removes Authorization from both
         * clients, otherwise the raw token becomes its value on both.
         */
        fun applyAuthToken(token: String?, id: String?) {
            AccountRepository.saveSession(token, id)
            if (token.isNullOrBlank()) {
                ApiClient.getInstance().removeHeader("Authorization")
                com.veltadex.juvenile.network.ApiClient.getInstance().removeHeader("Authorization")
            } else {
                ApiClient.getInstance().addHeader("Authorization", token)
                com.veltadex.juvenile.network.ApiClient.getInstance().addHeader("Authorization", token)
            }
        }

        fun applyTlsCompat(force: Boolean = false, context: Context? = null) {
            // Runs when forced or when SDK_INT lies between JELLY_BEAN and LOLLIPOP inclusive (16
            // to 21); newer releases skip it unless force is true.
            if (force || Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT &&
                Build.VERSION_CODES.LOLLIPOP >= Build.VERSION.SDK_INT) {
                try {
                    val factory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm()
                    )
                    // A null KeyStore makes the factory use the platform's default trusted
                    // certificates.
                    factory.init(null as KeyStore?)
                    val trustManagers: Array<TrustManager> = factory.trustManagers
                    // Throws IllegalStateException unless exactly one X509TrustManager came back,
                    // which the catch below handles as a failure.
                    check(trustManagers.size == 1 && trustManagers[0] is X509TrustManager) {
                        "Unexpected default trust manager: " + Arrays.toString(trustManagers)
                    }
                    val trustManager: X509TrustManager = trustManagers[0] as X509TrustManager
                    val tlsContext: SSLContext = SSLContext.getInstance(
                        Tls12SocketFactory.TLS_PROTOCOLS.last()
                    )
                    tlsContext.init(null, arrayOf<TrustManager>(trustManager), null)
                    // OkHttp tries these in order: modern ciphers limited to TLS 1.2, then the
                    // broader compatible set, then cleartext for plain http.
                    val connectionSpecs = listOf(
                        ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build(),
                        ConnectionSpec.COMPATIBLE_TLS,
                        ConnectionSpec.CLEARTEXT
                    )
                    val client: OkHttpClient = OkHttpClient.Builder()
                        .sslSocketFactory(
                            Tls12SocketFactory(tlsContext.socketFactory),
                            trustManager
                        )
                        .connectionSpecs(connectionSpecs)
                        .build()
                    ApiClient.getInstance().setOkHttpClient(client)
                    com.veltadex.juvenile.network.ApiClient.getInstance().setClient(client)
                    AppLogger.debug("TLSCompat", "TLS v1.2 compat applied.")
                    // Analytics, and on failure the toast, happen only when a context was passed;
                    // init always passes one.
                    if (null != context) {
                        AnalyticsManager.getInstance(context).dispatchEvent(
                            action = "ssl_compat", data = listOf(
                                "status" to "Success"
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Exceptions are logged and not rethrown, so init carries on after a failure.
                    AppLogger.error("TLSCompat", "Apply TLS 1.2 failed.")
                    e.printStackTrace()
                    if (null != context) {
                        context.showToast(
                            "Apply TLS v1.2 failed. Caused by "
                                    + e.localizedMessage,
                            Toast.LENGTH_LONG
                        )
                        AnalyticsManager.getInstance(context).dispatchEvent(
                            action = "ssl_compat", data = listOf(
                                "status" to "Fail"
                            )
                        )
                    }
                }
            }
        }

        private fun applyHeaders(context: Context) {
            val headers = mutableMapOf<String, String?>()
            headers["User-Agent"] = "android 1.4.4"
            headers["Client-Version"] = "1.4.4"
            // SDK 21 gives android;21; followed by the device brand and model.
            headers["Client-Source"] = "android;${Build.VERSION.SDK_INT};${Build.BRAND};${Build.MODEL}"
            headers["Client-Channel"] = ChannelUtils.readChannel(context)
            headers["Device-Id"] = AnalyticsManager.getInstance(context).deviceId
            ApiClient.getInstance().addHeaders(headers)
            com.veltadex.juvenile.network.ApiClient.getInstance().addHeaders(headers)
        }

        /**
         * Eight entries covering four hosts, each with a v1 and a v2 set of prefixes. This order
         * fixes the indices used by setCurrentIndex and init.
         */
        private fun createConfigs(): List<ApiConfig> {
            return listOf(
                ApiConfig(
                    name = "正式环境v1",
                    host = "https://apis-app.service.example/",
                    paths = mapOf("web" to "web/v1/", "auth" to "auth/v1/")
                ),
                ApiConfig(
                    name = "开发环境v1",
                    host = "https://apis-app-develop.service.example/",
                    paths = mapOf("web" to "web/v1/", "auth" to "auth/v1/")
                ),
                ApiConfig(
                    name = "正式环境v2",
                    host = "https://apis-app.service.example/",
                    paths = mapOf("web" to "web/v2/", "auth" to "auth/v2/")
                ),
                ApiConfig(
                    name = "开发环境v2",
                    host = "https://apis-app-develop.service.example/",
                    paths = mapOf("web" to "web/v2/", "auth" to "auth/v2/")
                ),
                ApiConfig(
                    name = "test环境v1",
                    host = "https://apis-app-test.service.example/",
                    paths = mapOf("web" to "web/v1/", "auth" to "auth/v1/")
                ),
                ApiConfig(
                    name = "test环境v2",
                    host = "https://apis-app-test.service.example/",
                    paths = mapOf("web" to "web/v2/", "auth" to "auth/v2/")
                ),
                ApiConfig(
                    name = "test02环境v1",
                    host = "https://apis-app-test-02.service.example/",
                    paths = mapOf("web" to "web/v1/", "auth" to "auth/v1/")
                ),
                ApiConfig(
                    name = "test02环境v2",
                    host = "https://apis-app-test-02.service.example/",
                    paths = mapOf("web" to "web/v2/", "auth" to "auth/v2/")
                )
            )
        }
    }
}
