package com.zalrorio.camerascanner.documentscanner.activities;

/**
 * Runs after AdConfig.adDelayMillis. It records that an ad was shown so the next image tap skips it, and
 * leaves opening the viewer to the ad's dismissal.
 */
class ShowAdThenOpenRunnable implements Runnable {
    final DocItemClickListener listener;
    final int position;

    ShowAdThenOpenRunnable(DocItemClickListener listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    @Override
    public void run() {

        if(listener.activity.loader != null)
            listener.activity.loader.dismiss();
        listener.activity.interstitialAd.show();
        listener.activity.prefsEditor.putBoolean("addisplay", false);
        listener.activity.prefsEditor.apply();

        listener.activity.interstitialAd.setAdListener(new OpenViewerAdListener(this));
    }
}
