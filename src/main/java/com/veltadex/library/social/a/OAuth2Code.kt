package com.veltadex.library.social.a

/**
 * Authorization code taken from a successful WeChat auth response.
 */
data class OAuth2Code(
        val code: String
)
