package com.veltadex.juvenile.data

import a.b.p
import android.content.Context
import androidx.lifecycle.o
import com.veltadex.juvenile.core.notification.HuaweiPushProvider
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.network.ApiClient
import com.veltadex.juvenile.network.request.Credentials
import com.veltadex.juvenile.network.request.OAuthLoginRequest
import com.veltadex.juvenile.network.request.PhoneLoginRequest
import com.veltadex.juvenile.network.request.VerifyCodeRequest
import com.veltadex.juvenile.network.service.OAuthService
import com.veltadex.juvenile.network.service.PhoneService
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.config.ApiConfig

object AccountRepository {

    private fun phoneApi(): PhoneService {
        return ApiClient.instance.getService(PhoneService::class.java)
    }

    private fun oauth2Api(): OAuthService {
        return ApiClient.instance.getService(OAuthService::class.java)
    }

    val loggedIn = o<Boolean>()

    /**
     * Kept in memory only. saveSession sets these, and logout leaves them unchanged.
     */
    var token: String? = null
        private set

    var userId: String? = null
        private set

    fun sendVerificationCode(phoneNumber: String, type: String): p<Boolean> {
        var request = VerifyCodeRequest()
        request.phoneNumber = phoneNumber
        request.codeType = type
        return phoneApi()
                .verifyCode(request)
                .c { it.ok }
    }

    fun loginWithPhone(phoneNumber: String, captchaCode: String): p<Credentials> {
        val request = PhoneLoginRequest()
        request.phoneNumber = phoneNumber
        request.verifyCode = captchaCode
        return phoneApi()
                .postPhoneLogin(request)
    }

    fun loginWithOauth(code: String, type: String): p<Credentials> {
        return oauth2Api()
                .oauthLogin(OAuthLoginRequest().apply {
                    this.code = code
                    oauth2Type = type
                })
    }

    /**
     * A null or blank token counts as logged out, the same rule isLoggedIn uses.
     */
    fun saveSession(token: String?, userId: String?) {
        AccountRepository.token = token
        AccountRepository.userId = userId
        loggedIn.a(!token.isNullOrBlank())
    }

    fun isLoggedIn(): Boolean {
        return !token.isNullOrBlank()
    }

    fun logout(context: Context) {
        // Throws if PushManager.startPush has not run yet.
        val pushProvider = PushManager.pushProvider
        // Only for Huawei, the device token is deleted and the bound push token is reset to empty.
        if (pushProvider is HuaweiPushProvider) {
            pushProvider.deleteToken(context)
            UserRepository.bindPushToken("")
        }
        val prefs = getDefaultPrefs(context).edit()
        prefs.remove(PreferenceKey.TOKEN.name)
        prefs.remove(PreferenceKey.ACCOUNT_ID.name)
        prefs.apply()
        ApiConfig.setAuth(null, null)
        // Cached follow, support and favourite state is cleared, so the next account starts
        // without it.
        FollowRepository.followingCache.clear()
        StoryRepository.supportCache.clear()
        StoryRepository.favouriteCache.clear()
        // Must run after ACCOUNT_ID is removed. apply() updates the in-memory prefs at once, so
        // the id reads as blank here and the alias is unbound.
        PushManager.updateRegistration(context)
    }
}
