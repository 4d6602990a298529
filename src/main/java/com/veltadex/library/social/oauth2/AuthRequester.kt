/*
 * Implemented by providers that can start an OAuth2 authorization flow.
 */
package com.veltadex.library.social.oauth2

interface AuthRequester {

    fun authorize(callback: AuthCallback)
}
