/*
 * Registers Disposables with a view model's disposables collection so they share its lifetime. The
 * infix form reads as d disposeWithViewModel vm, and only the Android view model variant has a
 * Java-named twin.
 */
package com.veltadex.juvenile.core.api

import io.reactivex.disposables.Disposable

/**
 * Add a disposable to be managed by a [RxAndroidViewModel].
 */
fun Disposable.disposeWithAndroidViewModel(viewModel: RxAndroidViewModel) {
    // Held until the ViewModel's onCleared clears the composite.
    viewModel.disposables.add(this)
}

@JvmName("disposeWithAndroidViewModelOf")
fun disposeWithAndroidViewModel(disposable: Disposable, viewModel: RxAndroidViewModel) =
    disposable.disposeWithAndroidViewModel(viewModel)

/**
 * Add a disposable to be managed by a [RxViewModel].
 */
infix fun Disposable.disposeWithViewModel(viewModel: RxViewModel) {
    // Held until the ViewModel's onCleared clears the composite.
    viewModel.disposables.add(this)
}
