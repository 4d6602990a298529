/*
 * Holds no state, so one shared instance serves every caller.
 */
package com.veltadex.juvenile.ui.redeem

import com.veltadex.juvenile.ui.model.User

/**
 * No-op success consumer for the user refresh; the User value is ignored.
 */
object EmptyUserConsumer : (User) -> Unit {
    override fun invoke(event: User) {}
}
