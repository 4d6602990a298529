/*
 * Drives phone-number login, SMS or voice verification codes and WeChat OAuth login, and publishes
 * the state of each request as ApiResponse values through two LiveData fields. Each repository
 * call is wrapped in an Rx subscription and handed to disposeWithAndroidViewModel together with
 * this view model. The phone and WeChat paths both end in onLoginSuccess. It saves the session,
 * posts success and then starts side tasks that do not change the published state.
 */
package com.veltadex.juvenile.ui.login

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.R
import com.veltadex.juvenile.core.analytics.AnalyticsManager
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.saveSession
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.core.notification.HuaweiPushProvider
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.StoryRepository
import com.veltadex.juvenile.network.error.ApiError
import com.veltadex.juvenile.network.request.Credentials
import com.veltadex.library.social.Result
import com.veltadex.library.social.SocialManager
import com.veltadex.library.social.SocialProvider
import com.veltadex.library.social.oauth2.AuthCallback
import com.veltadex.library.social.oauth2.OAuth2Code
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Every state update uses postValue, which LiveData allows from background threads. A request
 * moves its field to loading and then to success or error.
 */
class LoginViewModel(application: Application) : RxAndroidViewModel(application) {

    /**
     * Holds the state of the latest verification-code request; success carries the Boolean emitted
     * by sendVerificationCode.
     */
    val smsCodeResult = MutableLiveData<ApiResponse<Boolean>>()

    /**
     * Holds the state of the latest login attempt from either path; success carries the
     * Credentials that were just saved.
     */
    val loginResult = MutableLiveData<ApiResponse<Credentials>>()

    fun sendSmsCode(mobileNumber: String, type: String = "sms") {
        disposeWithAndroidViewModel(
            AccountRepository.sendVerificationCode(mobileNumber, type)
                .doOnSubscribe {
                    // Loading is posted when the Single is subscribed, so it comes before any
                    // success or error for this request.
                    smsCodeResult.postValue(ApiResponse.loading())
                }
                .subscribeSingle({
                    smsCodeResult.postValue(ApiResponse.success(it))
                }, {
                    smsCodeResult.postValue(ApiResponse.error(it))
                }),
            this
        )
        // Maps the request type to the analytics label: "ring" becomes "voice", while the default
        // "sms" or any other value becomes "message".
        val codeType = if (type == "ring") {
            "voice"
        } else {
            "message"
        }
        val props = listOf("code_type" to codeType)

        // The click event is sent once the request has been set up, whether or not the request
        // later succeeds.
        AnalyticsManager.getOrCreate(getApplication()).dispatchEvent(
            "click_send_code_button",
            props
        )
    }

    fun loginWithCaptcha(
        mobileNumber: String,
        captchaCode: String
    ) {
        disposeWithAndroidViewModel(
            AccountRepository.loginWithPhone(mobileNumber, captchaCode)
                .doOnSubscribe {
                    loginResult.postValue(ApiResponse.loading())
                }
                .subscribeSingle({
                    // Success goes through onLoginSuccess instead of being posted here, so the
                    // session is saved first.
                    onLoginSuccess(it)
                }, {
                    loginResult.postValue(ApiResponse.error(it))
                }),
            this
        )
    }

    fun loginWithWeChat() {
        // Loading is posted up front because the authorize step has no doOnSubscribe hook to post
        // it.
        loginResult.postValue(ApiResponse.loading())

        SocialManager.getAuthProvider(SocialProvider.Platform.WeChat)
            ?.authorize(object : AuthCallback {
                override fun onResult(result: Result, data: OAuth2Code?) {
                    when (result.resultCode) {
                        Result.ResultCode.Ok -> {
                            if (data != null) {
                                // The OAuth2 code from WeChat is exchanged for Credentials with
                                // the "weixin_app" type. Both outcomes are then handled the same
                                // way as in phone login.
                                disposeWithAndroidViewModel(
                                    AccountRepository.loginWithOauth(data.code, "weixin_app")
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribeSingle({
                                            onLoginSuccess(it)
                                        }, {
                                            loginResult.postValue(ApiResponse.error(it))
                                        }),
                                    this@LoginViewModel
                                )
                            }
                        }
                        // A user cancel becomes an ApiError carrying the localized cancellation
                        // string, so observers show it like any other error.
                        Result.ResultCode.Cancel -> {
                            loginResult.postValue(
                                ApiResponse.error(
                                    ApiError().apply {
                                        message = getApplication<Application>()
                                            .getString(R.string.error_user_cancelled)
                                    }
                                )
                            )
                        }
                        // A provider error keeps the provider's own message in the ApiError.
                        Result.ResultCode.Error -> {
                            loginResult.postValue(
                                ApiResponse.error(
                                    ApiError().apply {
                                        message = result.message
                                    }
                                )
                            )
                        }
                    }
                }
            })
    }

    /**
     * Saves the session before posting success and then starts side tasks that leave loginResult
     * unchanged. One is a device report. The other is a push token request, made only when the
     * push provider is a HuaweiPushProvider; the safe cast skips every other provider.
     */
    private fun onLoginSuccess(credentials: Credentials) {
        credentials.saveSession(getApplication())
        loginResult.postValue(ApiResponse.success(credentials))

        // Device info is sent only when deviceId is non-null, and its result does not affect
        // loginResult.
        AnalyticsManager.getInstance()?.deviceId?.let {
            StoryRepository.submitDeviceInfo(it)
                .subscribeCompletable({
                    // Outcome of the device report is ignored
                }, {
                })
                .let {
                    // The device report subscription is tied to this view model in the same way as
                    // the login calls.
                    disposeWithAndroidViewModel(it, this)
                }
        }

        (PushManager.pushProvider as? HuaweiPushProvider)
            ?.requestToken()
    }
}
