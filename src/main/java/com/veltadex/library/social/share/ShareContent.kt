/*
 * Describes what to share: texts, an optional thumbnail bitmap or URL, and optional media.
 */
package com.veltadex.library.social.share

import android.graphics.Bitmap

data class ShareContent(
        val primaryText: String,
        val secondaryText: String?,
        val thumbnail: Bitmap?,
        val thumbnailUrl: String?,
        val content: ShareMedia?
)
