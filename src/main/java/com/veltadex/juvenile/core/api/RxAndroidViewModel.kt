package com.veltadex.juvenile.core.api

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.reactivex.disposables.CompositeDisposable

/**
 * Base abstract class for [androidx.lifecycle.AndroidViewModel] classes,
 * providing an instance of [CompositeDisposable] and disposing when the ViewModel is cleared.
 */
abstract class RxAndroidViewModel(application: Application) : AndroidViewModel(application) {

    val disposables = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        // clear() disposes every added subscription but leaves the composite open for reuse,
        // unlike dispose().
        disposables.clear()
    }
}
