/*
 * Loads and saves the user's push config through UserRepository and exposes the current value as
 * LiveData for the fragment. Both streams switch to the main thread, so their callbacks can set
 * the LiveData value directly. A successful save updates the LiveData and stores the recommend
 * flag in default preferences, then calls PushManager.updateRegistration. Failures in either
 * operation go to showError.
 */
package com.veltadex.juvenile.ui.notificationsetting

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.core.api.subscribeCompletable
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.data.UserRepository
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.model.UserPushConfig
import io.reactivex.android.schedulers.AndroidSchedulers

class NotificationSettingViewModel(application: Application) : RxAndroidViewModel(application) {
    /**
     * Null until the first load or save succeeds; the fragment treats null as "not loaded" and
     * skips saving.
     */
    val notificationConfig = MutableLiveData<UserPushConfig>()

    fun loadNotificationConfig() {
        // Tied to the view model's lifetime through disposeWithAndroidViewModel, so a load still
        // pending when the view model is cleared is disposed.
        subscribeSingle(
                UserRepository
                        .fetchPushConfig()
                        .observeOn(AndroidSchedulers.mainThread()),
                onSuccess = {
                    notificationConfig.value = it
                },
                onError = {
                    showError(it, getApplication())
                }
        ).disposeWithAndroidViewModel(this)
    }

    fun saveNotificationConfig(config: UserPushConfig) {
        subscribeCompletable(
                UserRepository.updatePushSettings(config)
                        .observeOn(AndroidSchedulers.mainThread()),
                onComplete = {
                    notificationConfig.value = config
                    getDefaultPrefs(getApplication<Application>()).edit().apply {
                        // Only the recommend flag is stored locally, under the enum constant's
                        // name. apply() makes it visible in memory before updateRegistration is
                        // called.
                        putBoolean(PreferenceKey.NOTIFICATION_RECEIVE_RECOMMEND.name, config.receiveRecommend)
                        apply()
                    }
                    PushManager.updateRegistration(this.getApplication())
                },
                onError = {
                    showError(it, getApplication())
                }
        )
    }
}
