/*
 * Adapts an optional Runnable into a (User) -> Unit callback that ignores the user.
 */
package com.veltadex.juvenile.ui.accountdetail

import com.veltadex.juvenile.ui.model.User

internal class RunnableCallback(private val runnable: Runnable?) : (User) -> Unit {

    override fun invoke(user: User) {
        onUserUpdated(user)
    }

    fun onUserUpdated(user: User) {
        runnable?.run()
    }
}
