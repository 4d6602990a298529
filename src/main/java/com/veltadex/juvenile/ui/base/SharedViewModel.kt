/*
 * Relays fragment transaction requests to BaseActivity's observer. requestTransaction sets the
 * LiveData value directly, so it must be called on the main thread, and it always uses mode 0.
 */
package com.veltadex.juvenile.ui.base

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class SharedViewModel : ViewModel() {
    private val liveTransaction = MutableLiveData<Transaction>()

    val transactions: MutableLiveData<Transaction>
        get() = liveTransaction

    fun requestTransaction(fragment: Fragment, addToBackStack: Boolean = true) {
        liveTransaction.value = Transaction(fragment, addToBackStack = addToBackStack)
    }
}
