/*
 * Stand-in for tess-two's Leptonica wrapper (com.googlecode.leptonica.android): a grey Pix from a
 * bitmap. See the README.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public final class ReadFile {

    private ReadFile() {
    }

    public static Pix readBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            grey[i] = (byte) ((299 * (p >> 16 & 0xFF) + 587 * (p >> 8 & 0xFF) + 114 * (p & 0xFF)) / 1000);
        }
        return new Pix(w, h, grey);
    }
}
