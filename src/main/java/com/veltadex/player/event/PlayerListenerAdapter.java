/*
 * Empty implementation of all six listener interfaces, so a subclass overrides only the callbacks
 * it needs and registers everywhere through one addListener call.
 */
package com.veltadex.player.event;

import com.veltadex.player.api.Player;
import com.veltadex.player.model.MediaSource;

public class PlayerListenerAdapter implements BufferListener, ErrorListener, InfoListener, SourceListener, PreparedListener, VideoSizeListener {

    @Override
    public void onPrepared(Player player) {

    }

    @Override
    public void onBufferUpdate(Player player, int bufferedPositon) {

    }

    @Override
    public void onVideoSizeChanged(Player player, int width, int height) {

    }

    @Override
    public void onSourceChanged(Player player, int source, MediaSource lastSource) {

    }

    /**
     * false is the default for both boolean callbacks; the dispatcher ignores it either way.
     */
    @Override
    public boolean onError(Player player, int type, Exception extra) {
        return false;
    }

    @Override
    public boolean onInfo(Player player, int event, Object extra) {
        return false;
    }
}
