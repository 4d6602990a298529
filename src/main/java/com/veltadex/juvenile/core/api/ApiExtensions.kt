/*
 * Connects RxJava results to the API error model. subscribeSingle and subscribeCompletable turn
 * any failure into an ApiResponse through toApiError, call showError without a context, and then
 * hand the error to the caller. autoDispose ties a Disposable to a lifecycle. showError toasts and
 * logs out on a 403, and saveSession stores the token and account id before updating the API auth
 * and the push registration.
 */
package com.veltadex.juvenile.core.api

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.veltadex.juvenile.core.notification.PushManager
import com.veltadex.juvenile.data.AccountRepository
import com.veltadex.juvenile.device.AppLogger
import com.veltadex.juvenile.network.request.Credentials
import com.veltadex.juvenile.model.ApiResponse
import com.veltadex.juvenile.ui.PreferenceKey
import com.veltadex.juvenile.ui.base.getDefaultPrefs
import com.veltadex.juvenile.ui.base.showToast
import com.veltadex.juvenile.ui.config.ApiConfig
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import retrofit2.HttpException
import java.net.HttpURLConnection

/**
 * A Kotlin top-level function for subscribing Single, instead of a Consumer adapter.
 */
fun <T> Single<T>.subscribeSingle(onSuccess: (T) -> Unit,
                                  onError: (error: ApiResponse) -> Unit = {}): Disposable {
    // RxJava calls this with exactly one of v or e non-null, so each subscription runs either
    // onSuccess or the error path.
    return this.subscribe { v, e ->
        e?.let {
            val apiError = it.toApiError()
            // Called without a context, so it neither toasts nor logs out here.
            apiError.showError()
            onError(apiError)
        }
        v?.let { onSuccess(it) }
    }
}

@JvmName("subscribeSingleOf")
fun <T> subscribeSingle(single: Single<T>, onSuccess: (T) -> Unit,
                        onError: (error: ApiResponse) -> Unit = {}): Disposable =
    single.subscribeSingle(onSuccess, onError)

/**
 * A Kotlin top-level function for subscribing Completable, instead of a Consumer adapter.
 */
fun Completable.subscribeCompletable(onComplete: () -> Unit,
                                     onError: (error: ApiResponse) -> Unit = {}): Disposable {
    // onComplete runs only on success. The default onError does nothing, so an unhandled failure
    // is only logged by toApiError.
    return this.subscribe(onComplete, {
        val apiError = it.toApiError()
        apiError.showError()
        onError(apiError)
    })
}

@JvmName("subscribeCompletableOf")
fun subscribeCompletable(completable: Completable, onComplete: () -> Unit,
                         onError: (error: ApiResponse) -> Unit = {}): Disposable =
    completable.subscribeCompletable(onComplete, onError)

/**
 * Make the disposable dispose when the lifecycle event reached.
 * @param lifecycleOwner the life cycle owner of the binding, e.g. Fragment, Activity
 * @param disposeWhen the life cycle event when the disposable should be disposed
 * @return a wrapper of the original disposable, to be aware of the life cycle
 */
fun Disposable.autoDispose(lifecycleOwner: LifecycleOwner,
                           disposeWhen: Lifecycle.Event = Lifecycle.Event.ON_STOP): LifecycleAwareDisposable {
    // The default ON_STOP disposes at the owner's next stop, or failing that at its destroy.
    val disposable = LifecycleAwareDisposable(this, disposeWhen)
    // The returned wrapper is the registered observer, so it is what the owner's lifecycle drives.
    lifecycleOwner.lifecycle.addObserver(disposable)
    return disposable
}

/**
 * Convert any throwable to com.veltadex.juvenile.model.ApiResponse
 */
fun Throwable.toApiError(): ApiResponse {
    // Never null: falls back from message to the localized message, then the class name.
    val errorMessage = this.message ?: localizedMessage ?: javaClass.simpleName
    // Every conversion logs the throwable first, whichever branch follows.
    AppLogger.error("ApiError", errorMessage, this)
    return if (this is HttpException) {
        // Read a copy of the error body so the original stream stays unconsumed
        val errorResponse = (response()?.errorBody()?.source()?.buffer()?.clone()?.readString(Charsets.UTF_8) ?: "{}")
                .let { if (it.isEmpty()) "{}" else it }
        // Gson returns null for empty input, hence the "{}" fallback. Any parse failure falls back
        // to the HTTP code and reason phrase.
        try {
            // A body of "{}" yields an ApiResponse with no field set except the status. A body
            // like "oops" or a JSON null makes parsing or the status write throw, which lands in
            // the fallback with, e.g., status 404 and message "Not Found".
            Gson().fromJson(errorResponse, ApiResponse::class.java).also {
                // The HTTP code overwrites any status field in the body.
                it.status = this.code()
            }
        } catch (e: Throwable) {
            ApiResponse().also {
                it.status = this.code()
                it.message = this.message()
            }
        }
    } else {
        // An IOException with no message gets "IOException" as both its message and its errorCode;
        // status is not set here.
        ApiResponse().also {
            it.message = errorMessage
            // For non-HTTP errors the class name doubles as errorCode, e.g.
            // "SocketTimeoutException".
            it.setErrorCode(javaClass.simpleName)
        }
    }
}

/**
 * A Kotlin top-level function for showing error toast.
 * <p>Try to show the error message when the context is not null.
 * @param context the context to show toast.
 */
fun ApiResponse.showError(context: Context? = null) {
    // Without a context, nothing is shown and no logout happens.
    context?.let {
        it.showToast(this.message, Toast.LENGTH_SHORT)
        // A 403 toasts first, then logs the account out.
        if (this.status == HttpURLConnection.HTTP_FORBIDDEN) {
            AccountRepository.logout(it)
        }
    }
}

@JvmName("showErrorOf")
fun showError(error: ApiResponse, context: Context? = null) = error.showError(context)

/**
 * Save current credential to this local device for repeat-use.
 */
fun Credentials.saveSession(context: Context) {
    // Stored as tokenType, a space, then accessToken, e.g. "Bearer abc".
    val token = tokenType + " " + accessToken
    with (context.getDefaultPrefs().edit()) {
        // The keys are the enum constants' names, so renaming TOKEN or ACCOUNT_ID would stop
        // earlier saved sessions from being found.
        putString(PreferenceKey.TOKEN.name, token)
        putString(PreferenceKey.ACCOUNT_ID.name, accountId)
        // apply() writes to disk asynchronously, but the in-memory prefs are updated before it
        // returns.
        apply()
    }
    // Set auth to API service
    ApiConfig.applyAuthToken(token, accountId)
    // Update the registration at the push service
    PushManager.updateRegistration(context)
}
