/*
 * Mutable width and height pair; the no-argument constructor leaves both at zero.
 */
package com.veltadex.player.model;

public class VideoSize {
    public int width;
    public int height;

    public VideoSize() {}

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
