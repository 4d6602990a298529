/*
 * Error callback; the dispatcher discards the boolean it returns.
 */
package com.veltadex.player.event;

import com.veltadex.player.api.Player;

public interface ErrorListener {
    boolean onError(Player player, int type, Exception e);
}
