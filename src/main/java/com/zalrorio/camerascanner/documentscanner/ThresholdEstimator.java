/*
 * Builds a histogram of the bytes, then sweeps each candidate level while keeping running dark
 * count and dark sum, and keeps the level with the largest between-class spread. Empty input or a
 * picture of one grey level returns 0.
 */
package com.zalrorio.camerascanner.documentscanner;

/**
 * Otsu's threshold of a grey picture: the grey level (0-255) that best splits its pixels into a
 * dark and a light class.
 */
public class ThresholdEstimator {

    public int estimateThreshold(byte[] grey) {
        int[] histogram = new int[256];
        for (byte b : grey) {
            // Java bytes are signed; the mask turns -1 into 255 so every byte lands in 0-255.
            histogram[b & 0xFF]++;
        }
        long total = grey.length;
        double sum = 0;
        for (int i = 0; i < 256; i++) {
            sum += (double) i * histogram[i];
        }
        double sumDark = 0;
        long dark = 0;
        double best = -1;
        int threshold = 0;
        for (int t = 0; t < 256; t++) {
            dark += histogram[t];
            if (dark == 0) {
                continue;
            }
            long light = total - dark;
            if (light == 0) {
                break;
            }
            sumDark += (double) t * histogram[t];
            double meanDark = sumDark / dark;
            double meanLight = (sum - sumDark) / light;
            // Counts are not divided by the total, which scales every candidate alike. Strict >
            // keeps the lowest of tied levels: 300 pixels at 40 and 700 at 210 give equal values
            // from 40 to 209, so 40 is returned.
            double between = (double) dark * light * (meanDark - meanLight) * (meanDark - meanLight);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }
}
