/*
 * Stand-in for tess-two's Leptonica wrapper (com.googlecode.leptonica.android): a bitmap of a
 * Pix's grey levels. See the README.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public final class WriteFile {

    private WriteFile() {
    }

    public static Bitmap writeBitmap(Pix pix) {
        int[] pixels = new int[pix.data.length];
        for (int i = 0; i < pixels.length; i++) {
            int g = pix.data[i] & 0xFF;
            pixels[i] = 0xFF000000 | g << 16 | g << 8 | g;
        }
        Bitmap bitmap = Bitmap.createBitmap(pix.width, pix.height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, pix.width, 0, 0, pix.width, pix.height);
        return bitmap;
    }
}
