/*
 * Handles taps on the save button of the extracted-text screen, choosing between saving at once
 * and showing an interstitial first. When the activity's ad has finished loading, it stores the
 * waiting dialog, the Handler and an AdShowRunnable in the activity's fields, where the ad step
 * and the activity's cleanup read them.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.os.Handler;
import android.view.View;

import com.zalrorio.camerascanner.documentscanner.AdConfig;
import com.zalrorio.camerascanner.documentscanner.AdManager;

class SaveClickListener implements View.OnClickListener {
    final OCRDetectedTextActivity activity;

    SaveClickListener(OCRDetectedTextActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Shows a non-cancelable waiting dialog, then displays the ad after AdConfig.adDelayMillis ms.
        // The activity's onPause and onDestroy cancel the pending step.
        if(activity.interstitialAd != null && activity.interstitialAd.isAdLoaded())
        {


            activity.adController = new AdManager.AdController(activity);
            activity.adController.setCancelable(false);
            activity.adController.show();
            activity.adHandler = new Handler();
            activity.adRunnable = new AdShowRunnable(this, view);
            activity.adHandler.postDelayed(activity.adRunnable, AdConfig.adDelayMillis);
        } else {
            // With no loaded ad, including after a failed load, the save happens right away with
            // the same view.
            activity.saveDocument(view);
        }
    }
}
