/*
 * Rate meter: start and stop stamp elapsed realtime in milliseconds for getRate and getElapsed.
 */
package com.veltadex.player.event;

import android.os.SystemClock;

public class SpeedMeter {
    public long bytesTransferred = 0;

    public Boolean enabled = true;

    private long startTime;
    private long endTime;

    public void start() {
        this.startTime = SystemClock.elapsedRealtime();
    }

    public void stop() {
        this.endTime = SystemClock.elapsedRealtime();
    }

    public float getRate() {
        // 500000 bytes over 2000 ms gives 500 / 2 = 250 kilobytes per second; equal stamps give
        // Infinity or NaN.
        return (float) (bytesTransferred / 1000F / ((endTime - startTime)
                / 1000F));
    }

    public long getElapsed() {
        return endTime - startTime;
    }
}
