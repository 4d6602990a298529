/*
 * Share media pointing at a web URL, which is sent as a webpage link.
 */
package com.veltadex.library.social.share

data class ContentUrl(
        val url: String
) : ShareMedia
