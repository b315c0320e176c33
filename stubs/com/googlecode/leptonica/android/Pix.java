/*
 * Stand-in for tess-two's Leptonica wrapper (com.googlecode.leptonica.android), whose native code
 * runs only on Android: a picture of grey levels, one byte (0-255) per pixel, row by row.
 * See the README.
 */
package com.googlecode.leptonica.android;

public class Pix {
    final int width;
    final int height;
    final byte[] data;

    Pix(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public byte[] getData() {
        return data.clone();
    }

    /**
     * Frees the native picture on a device; here the garbage collector frees the array.
     */
    public void recycle() {
    }
}
