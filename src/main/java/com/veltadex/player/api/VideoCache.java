/*
 * Contract for a media cache: the backing store, lookup and preloading.
 */
package com.veltadex.player.api;

import android.net.Uri;

public interface VideoCache {

    Object getCache();

    boolean isCached(Uri uri);

    void preload(Uri uri);
}
