/*
 * Swallows an ApiError and does nothing, for callers that require an error callback.
 */
package com.veltadex.juvenile.ui.redeem

import com.veltadex.juvenile.api.model.ApiError

object EmptyErrorConsumer : (ApiError) -> Unit {
    override fun invoke(event: ApiError) {
    }
}
