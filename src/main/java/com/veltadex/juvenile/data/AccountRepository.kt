/*
 * Wraps the phone-code and OAuth login endpoints and keeps the current session only in memory,
 * exposing the login state as LiveData. The login calls return Credentials without storing them;
 * saveSession is where token and userId are set and loggedIn is posted. logout clears push
 * identity, stored preferences, the auth token and several repository caches. It then re-registers
 * push so that the backend drops the account alias.
 */
package com.veltadex.juvenile.data

import io.reactivex.Single
import android.content.Context
import androidx.lifecycle.MutableLiveData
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

    /**
     * The service is fetched from ApiClient on every call rather than kept in a field.
     */
    private fun phoneApi(): PhoneService {
        return ApiClient.getInstance().getService(PhoneService::class.java)
    }

    private fun oauth2Api(): OAuthService {
        return ApiClient.getInstance().getService(OAuthService::class.java)
    }

    /**
     * Updated with postValue, so saveSession can be called from any thread; it holds null until
     * saveSession first runs.
     */
    val loggedIn = MutableLiveData<Boolean>()

    /**
     * Kept in memory only. saveSession sets these, and logout clears them through
     * ApiConfig.applyAuthToken(null, null).
     */
    var token: String? = null
        private set

    var userId: String? = null
        private set

    /**
     * The Single emits only the response's isOk flag, not the response itself.
     */
    fun sendVerificationCode(phoneNumber: String, type: String): Single<Boolean> {
        var request = VerifyCodeRequest()
        request.setPhoneNumber(phoneNumber)
        request.setCodeType(type)
        return phoneApi()
                .verifyCode(request)
                .map { it.isOk }
    }

    /**
     * Nothing is saved here; the caller has to pass the returned credentials to saveSession.
     */
    fun loginWithPhone(phoneNumber: String, captchaCode: String): Single<Credentials> {
        val request = PhoneLoginRequest()
        request.setPhoneNumber(phoneNumber)
        request.setVerifyCode(captchaCode)
        return phoneApi()
                .phoneLogin(request)
    }

    fun loginWithOauth(code: String, type: String): Single<Credentials> {
        return oauth2Api()
                .oauthLogin(OAuthLoginRequest().apply {
                    setCode(code)
                    setOauth2Type(type)
                })
    }

    /**
     * A null or blank token posts false, matching isLoggedIn.
     */
    fun saveSession(token: String?, userId: String?) {
        AccountRepository.token = token
        AccountRepository.userId = userId
        loggedIn.postValue(!token.isNullOrBlank())
    }

    fun isLoggedIn(): Boolean {
        return !token.isNullOrBlank()
    }

    fun logout(context: Context) {
        val pushProvider = PushManager.pushProvider
        // Only the HMS backend deletes its token, and an empty string is then bound in its place
        // through UserRepository.
        if (pushProvider is HuaweiPushProvider) {
            pushProvider.deleteToken(context)
            UserRepository.bindPushToken("")
        }
        val prefs = getDefaultPrefs(context).edit()
        prefs.remove(PreferenceKey.TOKEN.name)
        prefs.remove(PreferenceKey.ACCOUNT_ID.name)
        prefs.apply()
        ApiConfig.applyAuthToken(null, null)
        FollowRepository.getFollowingCache().evictAll()
        StoryRepository.supportCache.evictAll()
        StoryRepository.favouriteCache.evictAll()
        // Runs last, after ACCOUNT_ID has been removed, so getAccountId returns "" and
        // updateRegistration unbinds the alias.
        PushManager.updateRegistration(context)
    }
}
