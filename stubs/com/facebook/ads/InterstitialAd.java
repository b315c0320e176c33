/*
 * Stand-in for the ad service's SDK (com.facebook.ads), which is not served here and needs the
 * ad network. This machine is offline, so loadAd fills no ad: the listener gets onError and
 * isAdLoaded() stays false. Only a test's own call to setFillForTests(true) makes loads fill.
 * A shown ad reports displayed, then dismissed, on the main looper, to the listener set by then.
 * See the README.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private static boolean fill = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
    }

    /**
     * For tests only: whether later loads fill an ad.
     */
    public static void setFillForTests(boolean fillAds) {
        fill = fillAds;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = fill;
        mainHandler.post(() -> {
            if (listener == null) {
                return;
            }
            if (loaded) {
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, new AdError(1000, "Network Error"));
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /**
     * Drops the ad and its listener.
     */
    public void destroy() {
        loaded = false;
        listener = null;
    }

    /**
     * Shows the loaded ad once; the user closes it at once.
     */
    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onInterstitialDisplayed(this);
                listener.onLoggingImpression(this);
            }
        });
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
        return true;
    }
}
