/*
 * Waits for the interstitial ad to close, then saves the document through the activity reached via
 * the stored AdShowRunnable, passing on the view that was tapped. Every other ad callback does
 * nothing.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

class AdDismissListener implements InterstitialAdListener {
    final AdShowRunnable showRunnable;

    AdDismissListener(AdShowRunnable showRunnable) {
        this.showRunnable = showRunnable;
    }

    @Override
    public void onAdClicked(Ad ad) {}

    @Override
    public void onAdLoaded(Ad ad) {}

    @Override
    public void onError(Ad ad, AdError aderror) {}

    @Override
    public void onInterstitialDismissed(Ad ad) {
        // Reached only after the user closes the ad, so saving never overlaps the ad on screen.
        showRunnable.listener.activity.saveDocument(showRunnable.view);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {}

    @Override
    public void onLoggingImpression(Ad ad) {}
}
