package com.veltadex.juvenile.ui.accountdetail

import com.veltadex.juvenile.ui.model.User

/**
 * Ignores the user and runs the optional runnable. A null runnable does nothing.
 */
internal class RunnableCallback(private val runnable: Runnable?) : (User) -> Unit {

    override fun invoke(p1: User) {
        onUserUpdated(p1)
    }

    fun onUserUpdated(user: User) {
        runnable?.run()
    }
}
