/*
 * Singleton callback for an ApiResponse that ignores the response and does nothing.
 */
package com.veltadex.juvenile.ui.player

import com.veltadex.juvenile.model.ApiResponse

private object StoryViewHolderLambda4 : (ApiResponse) -> (Unit) {
    override fun invoke(response: ApiResponse) {

    }
}
