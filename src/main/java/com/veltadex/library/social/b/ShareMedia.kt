package com.veltadex.library.social.b

/**
 * Marker for share payloads. WeChatShare sends any type other than ContentUrl as text.
 */
interface ShareMedia
