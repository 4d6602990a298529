/*
 * Receives the outcome of an authorization request, with a code only on success.
 */
package com.veltadex.library.social.oauth2

import com.veltadex.library.social.Result

interface AuthCallback {
    fun onResult(result: Result, code: OAuth2Code? = null)
}
