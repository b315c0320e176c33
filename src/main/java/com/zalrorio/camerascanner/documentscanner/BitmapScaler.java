package com.zalrorio.camerascanner.documentscanner;

import android.graphics.Bitmap;

/**
 * Scales a bitmap to the largest size that fits in a box, keeping its aspect ratio.
 */
public final class BitmapScaler {

    private BitmapScaler() {
    }

    /**
     * Fits the bitmap in width x height less margin on every side.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int width, int height, int margin) {
        float boxWidth = width - 2 * margin;
        float boxHeight = height - 2 * margin;
        float scale = Math.min(boxWidth / bitmap.getWidth(), boxHeight / bitmap.getHeight());
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }
}
