/*
 * Callback given an int source code and the previous MediaSource, possibly null.
 */
package com.veltadex.player.event;

import com.veltadex.player.api.Player;
import com.veltadex.player.model.MediaSource;

public interface SourceListener {
    void onSourceChanged(Player player, int source, MediaSource lastSource);
}
