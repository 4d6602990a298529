/*
 * Builds the discovery screen header from a Discovery response. Banners become Events through
 * Event.fromBanner, and the author and article boards become an Author and a placeholder Story.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.Discovery

data class DiscoveryHeader(
    val banner: List<Event>,
    val topAuthor: Author,
    val topStory: Story
) {
    companion object {
        /**
         * A null banner list yields an empty list.
         */
        fun fromInfo(info: Discovery) = DiscoveryHeader(
            banner = info.discoveryBanners?.map { Event.fromBanner(it) } ?: emptyList(),
            topAuthor = Author(
                avatar = info.topAuthorBoard.image,
                name = info.topAuthorBoard.name
            ),
            // Board entry, not a real story
            topStory = Story(
                id = -1L,
                title = info.topArticleBoard.name,
                cover = info.topArticleBoard.image
            )
        )
    }
}
