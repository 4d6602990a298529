/*
 * Reads an image from a content Uri and pairs its bytes with an avatar upload token. It then hands
 * both to the repository's upload manager and reports loading, success or error through
 * avatarUpload. Profile edits go through UserRepository.updateSelf. On success they run an
 * optional Runnable via RunnableCallback, and on failure they show an error. userState is the same
 * UserRepository.userLiveData object, not a copy.
 */
package com.veltadex.juvenile.ui.accountdetail

import android.app.Application
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.veltadex.juvenile.api.model.ApiError
import com.veltadex.juvenile.core.api.ApiResponse
import com.veltadex.juvenile.core.api.RxAndroidViewModel
import com.veltadex.juvenile.core.api.disposeWithAndroidViewModel
import com.veltadex.juvenile.core.api.showError
import com.veltadex.juvenile.core.api.subscribeSingle
import com.veltadex.juvenile.data.UploadRepository
import com.veltadex.juvenile.data.UserRepository
import com.veltadex.juvenile.ui.model.User
import com.qiniu.android.storage.UploadOptions
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Drives the avatar and profile edits. Subscriptions from updateUser are disposed together with
 * this ViewModel.
 */
class AvatarViewModel(application: Application) : RxAndroidViewModel(application) {

    val userState = UserRepository.userLiveData

    /**
     * Values are posted rather than set, because the upload callback can arrive off the main
     * thread. Success needs the upload info to be OK and the response to contain an "avatar" key;
     * anything else posts an error.
     */
    val avatarUpload = MutableLiveData<ApiResponse<Unit>>()

    /**
     * The runnable runs only after updateSelf succeeds, on the main thread, and a null runnable
     * adds nothing. The subscription is tied to this ViewModel, so it ends when the ViewModel is
     * cleared.
     */
    fun updateUser(user: User, runnable: Runnable? = null) {
        UserRepository.updateSelf(user)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle(
                RunnableCallback(runnable),
                { it.showError(getApplication()) }
            ).disposeWithAndroidViewModel(this)
    }

    fun uploadAvatar(uri: Uri) {
        // The whole file is read into memory. A failed open, a read error or a null stream lands
        // in the catch, so it reaches the error handler below instead of crashing.
        Single.create<ByteArray> { emitter ->
            try {
                val stream = getApplication<Application>().contentResolver.openInputStream(uri)
                emitter.onSuccess(stream!!.use { it.readBytes() })
            } catch (e: Exception) {
                emitter.onError(e)
            }
        }.zipWith(
            UploadRepository.fetchAvatarUploadToken(),
            ZipPairFunction
        ).subscribeOn(Schedulers.io())
            .doOnSubscribe {
                // Loading is posted as soon as the chain is subscribed, before the read and the
                // token fetch finish.
                avatarUpload.postValue(ApiResponse.loading())
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeSingle(
                {
                    // The zip only emits when both the bytes and the token succeed; if either
                    // fails, only the error branch runs.
                    val (bytes, token) = it
                    // The upload result arrives in the callback below, not in this Single, so this
                    // handler returns before the upload ends. The key is null, and token.userToken
                    // travels as the custom parameter "x:user_token".
                    UploadRepository.uploadManager.put(bytes, null, token.token,
                        { _, info, response ->
                            if (info.isOK() && response.has("avatar")) {
                                avatarUpload.postValue(ApiResponse.success(Unit))
                            } else {
                                avatarUpload.postValue(
                                    ApiResponse.error(
                                        ApiError().apply {
                                            message = "upload failed ${info.error}"
                                        }
                                    )
                                )
                            }
                        },
                        UploadOptions(
                            mapOf("x:user_token" to token.userToken),
                            null,
                            false,
                            null,
                            null
                        ))
                },
                {
                    // A failed read or token fetch is shown to the user and also posted, which
                    // clears the loading state for observers.
                    it.showError(getApplication())
                    avatarUpload.postValue(ApiResponse.error(it))
                }
            )
    }
}
