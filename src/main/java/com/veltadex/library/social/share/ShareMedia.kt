/*
 * Marker type for the media payload carried in ShareContent.content.
 */
package com.veltadex.library.social.share

interface ShareMedia
