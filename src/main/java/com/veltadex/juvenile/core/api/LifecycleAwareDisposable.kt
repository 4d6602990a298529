/*
 * Wraps a Disposable and observes a lifecycle, disposing it once an event at or past the chosen
 * one arrives, then unregistering itself.
 */
package com.veltadex.juvenile.core.api

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.disposables.Disposable

class LifecycleAwareDisposable(private val wrapped: Disposable,
                               private val disposeWhen: Lifecycle.Event) : Disposable by wrapped, LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    fun onLifecycleEvent(source: LifecycleOwner, event: Lifecycle.Event) {
        // Compares enum order, so a disposeWhen of ON_STOP also fires on ON_DESTROY.
        if (event >= disposeWhen) {
            dispose()
            source.lifecycle.removeObserver(this)
        }
    }
}
