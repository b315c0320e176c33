/*
 * Stand-in for tess-two's Leptonica wrapper (com.googlecode.leptonica.android): thresholds a grey
 * Pix to black and white; grey levels below the threshold turn black, the others white.
 * See the README.
 */
package com.googlecode.leptonica.android;

public final class GrayQuant {

    private GrayQuant() {
    }

    public static Pix pixThresholdToBinary(Pix pix, int threshold) {
        byte[] out = new byte[pix.data.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ((pix.data[i] & 0xFF) < threshold ? 0 : 255);
        }
        return new Pix(pix.width, pix.height, out);
    }
}
