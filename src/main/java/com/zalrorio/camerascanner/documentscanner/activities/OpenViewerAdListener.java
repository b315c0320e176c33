/*
 * Finishes a delayed image opening. Once the interstitial shown by ShowAdThenOpenRunnable is
 * dismissed, it opens SavedImageViewActivity for the document at the position captured at tap time
 * and finishes the list. The other callbacks do nothing, so the viewer opens only on dismissal.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.Intent;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

class OpenViewerAdListener implements InterstitialAdListener {
    final ShowAdThenOpenRunnable runnable;

    OpenViewerAdListener(ShowAdThenOpenRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onError(Ad ad, AdError adError)
    {

    }

    @Override
    public void onAdLoaded(Ad ad)
    {

    }

    @Override
    public void onAdClicked(Ad ad)
    {

    }

    @Override
    public void onLoggingImpression(Ad ad)
    {

    }

    @Override
    public void onInterstitialDisplayed(Ad ad)
    {

    }

    @Override
   public void onInterstitialDismissed(Ad ad)
    {
        // docs is read at dismissal time, so the position is applied to the list as it is then.
        Intent i = new Intent(runnable.listener.activity, SavedImageViewActivity.class);
        i.putExtra("imgPath", runnable.listener.activity.docs.get(runnable.position).getImagePath());
        i.putExtra("imgPathG", runnable.listener.activity.docs.get(runnable.position).getFilePath());
        runnable.listener.activity.startActivity(i);
        runnable.listener.activity.finish();
    }
}
