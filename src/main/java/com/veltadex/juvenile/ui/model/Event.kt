/*
 * Holds one promotional activity that can appear in banner, player, poster and pop-up slots, built
 * from either an ActivityConfig or a Banner. Each slot has its own image and a show flag that
 * defaults to true when the source leaves it null.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.ActivityConfig
import com.veltadex.juvenile.model.Banner

import org.threeten.bp.Instant

data class Event(
    val id: Int,
    val name: String = "",
    val targetUrl: String = "",
    val isActive: Boolean = false,
    val createdAt: String? = Instant.now().toString(),
    val endAt: String? = Instant.now().toString(),
    val bannerImage: String? = null,
    val playerImage: String? = null,
    val posterImage: String? = null,
    val popUpImage: String? = null,
    val isShowBanner: Boolean = true,
    val isShowPlayer: Boolean = true,
    val isShowPoster: Boolean = true,
    val isShowPopUp: Boolean = true,
    val showPosterUpdateTime: String = ""
) {
    companion object {
        fun fromInfo(info: ActivityConfig) = Event(
            id = info.id,
            name = info.name,
            targetUrl = info.webUrl ?: "",
            isActive = info.isActivityActive ?: false,
            createdAt = info.createdAt,
            endAt = info.endAt,
            bannerImage = info.banner,
            playerImage = info.player,
            posterImage = info.poster,
            popUpImage = info.popUps,
            isShowBanner = info.isShowBanner ?: true,
            isShowPlayer = info.isShowPlayer ?: true,
            isShowPoster = info.isShowPoster ?: true,
            isShowPopUp = info.isShowPopUps ?: true,
            showPosterUpdateTime = info.isShowPosterUpdatedAt ?: ""
        )

        /**
         * Only banner fields are set, so isActive stays false and the other images stay null. A
         * missing bannerImage becomes an empty string, not null.
         */
        fun fromBanner(banner: Banner) = Event(
            id = banner.id,
            name = banner.description ?: "",
            targetUrl = banner.jumpLinks ?: "",
            bannerImage = banner.bannerImage ?: "",
            isShowBanner = banner.isShowBanner ?: true
        )
    }
}
