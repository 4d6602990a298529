/*
 * Returns true only for an event that is active, shows the player and has a non-null player image.
 */
package com.veltadex.juvenile.ui.player

import com.veltadex.juvenile.ui.model.DiscoveryEvent

private object StoryViewHolderPredicate : (DiscoveryEvent) -> (Boolean) {
    override fun invoke(event: DiscoveryEvent): Boolean {
        return event.isActive && event.isShowPlayer && event.playerImage != null
    }
}
