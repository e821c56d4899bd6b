/*
 * Immutable width and height of a remote screen, ordered width first and printed like 1280x720.
 */
package com.mivilin.ignition.android.rc.net;

/**
 * A screen resolution of the remote host, ordered by width, then height.
 */
public class Resolution implements Comparable<Resolution> {
    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int compareTo(Resolution other) {
        // Height only breaks ties, so 1024x768 sorts before 1280x600 despite its larger height.
        if (width != other.width)
            return width < other.width ? -1 : 1;
        return height < other.height ? -1 : (height == other.height ? 0 : 1);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
