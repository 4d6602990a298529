/*
 * Info callback; the dispatcher passes an event code and discards the returned boolean.
 */
package com.veltadex.player.event;

import com.veltadex.player.api.Player;

public interface InfoListener {
    boolean onInfo(Player player, int source, Object extra);
}
