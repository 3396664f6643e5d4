/*
 * Holds a start value, an end value and a window size set by the constructor and read through
 * getters; the fields are package-private and not final.
 */
package com.me.osd.server.multicast.models;

public class NakInfo {
    long startRange;
    long endRange;
    long windowSize;

    public long getStartRange() {
        return startRange;
    }

    public long getEndRange() {
        return endRange;
    }

    public long getWindowSize() {
        return windowSize;
    }

    public NakInfo(long startRange, long endRange, long windowSize) {
        this.startRange = startRange;
        this.endRange = endRange;
        this.windowSize = windowSize;
    }
}
