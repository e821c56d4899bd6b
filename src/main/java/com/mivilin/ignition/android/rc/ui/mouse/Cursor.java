/*
 * Immutable description of a remote cursor shape: its pixel buffer, hotspot and size. The screen
 * renderer uploads it as a width by height RGBA texture.
 */
package com.mivilin.ignition.android.rc.ui.mouse;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * A remote cursor shape: top-down RGBA pixels (one int each), its hotspot and its size.
 */
public class Cursor {
    private final IntBuffer pixels;
    /**
     * hotY counts from the top row; drawing turns it into a bottom-up offset as height - hotY.
     */
    private final int hotX;
    private final int hotY;
    private final int width;
    private final int height;

    public Cursor(IntBuffer pixels, int hotX, int hotY, int width, int height) {
        this.pixels = pixels;
        this.hotX = hotX;
        this.hotY = hotY;
        this.width = width;
        this.height = height;
    }

    /**
     * Hands out the stored buffer itself, so a reader's position changes stay on it.
     */
    public Buffer texture() {
        return pixels;
    }

    public int getHotX() {
        return hotX;
    }

    public int getHotY() {
        return hotY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
