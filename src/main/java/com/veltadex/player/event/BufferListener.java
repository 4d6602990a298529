/*
 * Callback the dispatcher invokes on the main thread with the buffered position.
 */
package com.veltadex.player.event;

import com.veltadex.player.api.Player;

public interface BufferListener {
    void onBufferUpdate(Player player, int bufferedPositon);
}
