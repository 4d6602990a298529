/*
 * Holds the signed-in user in a LiveData and keeps it in step with the user and push services.
 * Profile reads and updates post the returned user to userLiveData. The push-setting calls read
 * the user id from it, so they send a null id until a user has been posted and its value
 * delivered.
 */
package com.veltadex.juvenile.data

import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.client.ApiClient
import com.veltadex.juvenile.model.DeviceTokenRequest
import com.veltadex.juvenile.model.NotificationSettingsRequest
import com.veltadex.juvenile.model.UserProfileRequest
import com.veltadex.juvenile.service.PushService
import com.veltadex.juvenile.service.UserService
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.ui.model.User
import com.veltadex.juvenile.ui.model.UserPushConfig
import io.reactivex.Completable
import io.reactivex.Single

object UserRepository {

    val userLiveData = MutableLiveData<User>()

    private val meApi: UserService
        get() = ApiClient.getInstance()
            .getService(UserService::class.java)

    private val jpushApi: PushService
        get() = ApiClient.getInstance()
            .getService(PushService::class.java)

    fun refreshSelf(): Single<User> {
        return meApi.getMe(null).map(User::fromUser).doOnSuccess {
            // postValue delivers on the main thread later, so userLiveData.value may still hold
            // the old user right after success.
            userLiveData.postValue(it)
        }
    }

    fun updateSelf(user: User): Single<User> {
        return meApi.updateMe(null, UserProfileRequest().run {
            // The gender is sent as its enum constant name in lower case.
            setGender(user.gender.name.toLowerCase())
            setNickname(user.nickname)
            this
        }).map(User::fromUser).doOnSuccess(::setUser)
    }

    // Keeps the id of the currently known user when replacing it.
    fun setUser(user: User) {
        val id = userLiveData.value?.id
        // Both branches copy, so observers receive a new instance rather than the caller's object.
        userLiveData.postValue(if (id != null) user.copy(id = id) else user.copy())
    }

    fun fetchPushConfig(): Single<UserPushConfig> {
        return jpushApi.getJpushSetting(null, userLiveData.value?.id)
            .map(UserPushConfig::fromConfig)
    }

    fun updatePushSettings(config: UserPushConfig): Completable {
        val uid = userLiveData.value?.id
        return jpushApi.updateJpushSetting(
            null,
            uid,
            NotificationSettingsRequest().run {
                setIsReceiveFollow(config.receiveFollow)
                setIsReceiveRecommend(config.receiveRecommend)
                this
            }).ignoreElement()
    }

    fun bindPushToken(token: String) {
        subscribeSingle(
            refreshSelf().flatMap {
                jpushApi.postHuaweiDeviceToken(
                    null,
                    it.id,
                    DeviceTokenRequest().run {
                        setDeviceToken(token)
                        this
                    }
                )
            }, {}, {})
    }
}
