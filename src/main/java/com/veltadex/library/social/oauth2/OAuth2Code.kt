/*
 * Holds the authorization code returned by a successful OAuth2 request.
 */
package com.veltadex.library.social.oauth2

data class OAuth2Code(
        val code: String
)
