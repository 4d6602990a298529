/*
 * Contract for an ordered list of media items played through an attached Player, with repeat mode
 * and seeking by item.
 */
package com.veltadex.player.api;

import android.net.Uri;

public interface Playlist {

    void setUri(Uri uri);

    void setRepeatMode(int repeatMode);

    void setPlayer(Player player);

    Player getPlayer();

    void prepare();

    void seekToItem(int index);

    void release();

    int getCurrentItem();

    int getItemCount();

}
