/*
 * Maps NotificationSettings into two push flags, one for follows and one for recommendations; a
 * null setting counts as enabled, the same as the constructor defaults.
 */
package com.veltadex.juvenile.ui.model

import com.veltadex.juvenile.model.NotificationSettings

data class UserPushConfig(
    val receiveFollow: Boolean = true,
    val receiveRecommend: Boolean = true
) {

    companion object {

        fun fromConfig(config: NotificationSettings): UserPushConfig {
            return UserPushConfig(
                config.isReceiveFollow ?: true,
                config.isReceiveRecommend ?: true
            )
        }

    }

}
