/*
 * Stand-in for the image-edit library's PhotoProcessing
 * (com.xinlan.imageeditlibrary.editimage.fliter), whose native filters are not served here:
 * filterPhoto(bitmap, i) applies filter i of 12 (0 leaves the picture as it is),
 * flipHorizontally(bitmap) mirrors it left to right, rotate(bitmap, degrees) turns it clockwise by
 * quarter turns.
 * Plain Java on the bitmap's pixels. See the README.
 */
package com.xinlan.imageeditlibrary.editimage.fliter;

import android.graphics.Bitmap;

public final class PhotoProcessing {

    /**
     * Per filter: red, green and blue gains, then saturation (1 keeps it, 0 is grey), contrast
     * around mid-grey, and a brightness offset.
     */
    private static final float[][] FILTERS = {
            {1f, 1f, 1f, 1f, 1f, 0f},        // 0 original
            {1.05f, 1.05f, 1f, 1.2f, 1.15f, 10f}, // 1 instafix
            {1f, 1f, 1f, 0f, 1.5f, 0f},       // 2 ansel
            {1.1f, 1f, 0.85f, 1.3f, 1.25f, 0f}, // 3 testino
            {1.1f, 1.05f, 0.8f, 1.1f, 1.35f, -5f}, // 4 xpro
            {1.1f, 1f, 0.8f, 0.7f, 0.9f, 15f}, // 5 retro
            {1f, 1f, 1f, 0f, 3f, 0f},         // 6 black and white
            {1.2f, 1f, 0.8f, 0f, 1f, 10f},    // 7 sepia
            {0.8f, 1.05f, 1.15f, 0.6f, 1f, 0f}, // 8 cyano
            {1.1f, 0.95f, 0.9f, 1.1f, 1.05f, 8f}, // 9 georgia
            {1.15f, 1.05f, 0.85f, 0.8f, 0.95f, 12f}, // 10 sahara
            {1f, 1f, 1f, 1.25f, 1.4f, 0f},    // 11 hdr
    };

    private PhotoProcessing() {
    }

    public static Bitmap filterPhoto(Bitmap bitmap, int filter) {
        float[] f = FILTERS[filter];
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            float r = (p >> 16 & 0xFF) * f[0];
            float g = (p >> 8 & 0xFF) * f[1];
            float b = (p & 0xFF) * f[2];
            float grey = 0.299f * r + 0.587f * g + 0.114f * b;
            r = grey + (r - grey) * f[3];
            g = grey + (g - grey) * f[3];
            b = grey + (b - grey) * f[3];
            pixels[i] = (p & 0xFF000000) | clamp((r - 128) * f[4] + 128 + f[5]) << 16
                    | clamp((g - 128) * f[4] + 128 + f[5]) << 8 | clamp((b - 128) * f[4] + 128 + f[5]);
        }
        return bitmap(pixels, bitmap.getWidth(), bitmap.getHeight());
    }

    public static Bitmap flipHorizontally(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int[] in = pixels(bitmap);
        int[] out = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[(i / w) * w + (w - 1 - i % w)];
        }
        return bitmap(out, w, bitmap.getHeight());
    }

    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        Bitmap turned = bitmap;
        for (int t = ((degrees / 90) % 4 + 4) % 4; t > 0; t--) {
            int w = turned.getWidth();
            int h = turned.getHeight();
            int[] in = pixels(turned);
            int[] out = new int[in.length];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    out[x * h + (h - 1 - y)] = in[y * w + x];
                }
            }
            turned = bitmap(out, h, w);
        }
        return turned;
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Bitmap bitmap(int[] pixels, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }
}
