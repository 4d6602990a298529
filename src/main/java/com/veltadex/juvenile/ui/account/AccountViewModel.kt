/*
 * Lets the account screen ask the repository to refresh the logged-in user, and exposes the
 * repository's user LiveData. The refresh result is observed on the main thread, and its success
 * callback does nothing. Errors go to showError with the application context, and the subscription
 * is disposed with the view model.
 */
package com.veltadex.juvenile.ui.account

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.data.UserRepository
import com.veltadex.juvenile.ui.model.User
import io.reactivex.android.schedulers.AndroidSchedulers

class AccountViewModel(application: Application):RxAndroidViewModel(application) {
    fun refreshUser() {
        // Returns early when nobody is logged in, so no request is made.
        if(!AccountRepository.isLoggedIn()) return
        return UserRepository.refreshSelf()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeSingle({}
                        ,{showError(it, getApplication<Application>())}
                )
                .disposeWithAndroidViewModel(this)
    }
    /**
     * This is the repository's own LiveData instance, not a copy, so observers see whatever the
     * repository posts.
     */
    val userInfo: MutableLiveData<User> = UserRepository.userLiveData


}
