package com.zalrorio.camerascanner.documentscanner;

/**
 * Ad timing shared by every screen that shows an interstitial.
 */
public final class AdConfig {
    /**
     * How long the loading dialog shows before a loaded interstitial is displayed.
     */
    public static final long adDelayMillis = 1000;

    private AdConfig() {
    }
}
