/*
 * Runs once the save button's delay has passed. It dismisses the waiting dialog if there is one,
 * shows the loaded interstitial, and attaches an AdDismissListener so that closing the ad finishes
 * the save.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.view.View;

class AdShowRunnable implements Runnable {
    final SaveClickListener listener;
    final View view;

    AdShowRunnable(SaveClickListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        if(listener.activity.adController != null)
        {
            listener.activity.adController.dismiss();
        }
        listener.activity.interstitialAd.show();
        listener.activity.interstitialAd.setAdListener(new AdDismissListener(this));
    }
}
