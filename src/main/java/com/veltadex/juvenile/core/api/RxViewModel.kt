package com.veltadex.juvenile.core.api

import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable

/**
 * Base abstract class for [ViewModel] classes, providing an instance of
 * [CompositeDisposable] and disposing when the ViewModel is cleared.
 */
abstract class RxViewModel : ViewModel() {

    val disposables = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        // clear() disposes the subscriptions but keeps the composite usable.
        disposables.clear()
    }
}
