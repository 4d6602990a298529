/*
 * Receives the Result of a share request, such as Ok, Cancel or Error.
 */
package com.veltadex.library.social.share

import com.veltadex.library.social.Result

interface ShareResultListener {
    fun onResult(result: Result)
}
