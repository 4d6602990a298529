/*
 * Callback the dispatcher runs on the main thread after a prepared notification.
 */
package com.veltadex.player.event;

import com.veltadex.player.api.Player;

public interface PreparedListener {
    void onPrepared(Player player);
}
