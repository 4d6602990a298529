/*
 * Plain holder pairing a media Uri with whether it can be seeked.
 */
package com.veltadex.player.model;

import android.net.Uri;

public class MediaSource {
    public Uri uri;
    public boolean isSeekable;
}
