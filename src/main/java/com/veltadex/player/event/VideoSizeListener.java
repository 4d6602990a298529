/*
 * Callback receiving the new video width and height from the dispatcher.
 */
package com.veltadex.player.event;

import com.veltadex.player.api.Player;

public interface VideoSizeListener {
    void onVideoSizeChanged(Player player, int width, int height);
}
