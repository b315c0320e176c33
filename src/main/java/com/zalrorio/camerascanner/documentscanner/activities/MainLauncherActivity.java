package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zalrorio.camerascanner.documentscanner.AdConfig;
import com.zalrorio.camerascanner.documentscanner.AdManager.AdController;
import com.zalrorio.camerascanner.documentscanner.R;

/**
 * Splash screen that shows an interstitial if one has loaded, then opens SavedDocumentsActivity.
 */
public class MainLauncherActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    private AdController loadingDialog;
    private Handler handler;
    private Runnable dismissRunnable;
    private Runnable adCheckRunnable;



    /**
     * If the ad is loaded, a non-cancellable dialog shows for AdConfig.adDelayMillis before the
     * ad. Navigation then waits for the ad to be dismissed. Otherwise it navigates at once.
     */
    public void showInterstitialThenNext() {
    if (interstitialAd != null && interstitialAd.isAdLoaded()) {
        // Show custom loading dialog
        loadingDialog = new AdController(MainLauncherActivity.this);
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        handler = new Handler();
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismissRunnable = null;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                interstitialAd.show();
                interstitialAd.setAdListener(new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        // The only path forward once the ad is shown is its dismissal.
                        Intent intent = new Intent(MainLauncherActivity.this, SavedDocumentsActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // An ad that fails to show goes on as a dismissed one does.
                        onInterstitialDismissed(ad);
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                    }
                });
            }
        };
        handler.postDelayed(dismissRunnable, AdConfig.adDelayMillis);


    } else {
        Intent intent = new Intent(MainLauncherActivity.this, SavedDocumentsActivity.class);
        startActivity(intent);
        finish();
    }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainlauncher_activity);
        // Gives the ad, loaded just below, 3.5 s to arrive before the check; onResume posts it.
        handler = new Handler();
        adCheckRunnable = new Runnable() {
            @Override
            public void run() {
                adCheckRunnable = null;
                showInterstitialThenNext();

            }
        };
        interstitialAd = new InterstitialAd(this,getResources().getString(R.string.fbinterstial));
        interstitialAd.loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null && dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
        if (loadingDialog != null) loadingDialog.dismiss();
        interstitialAd.destroy();
    }

    @Override
    protected void onPause() {
        // Cancels the pending check or ad display and closes the loading dialog; onResume posts
        // them again.
        super.onPause();
        handler.removeCallbacks(adCheckRunnable);
        if (handler != null && dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
        }
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each runnable clears its own field once it has run, so only what onPause cancelled is
        // posted again.
        if (adCheckRunnable != null) handler.postDelayed(adCheckRunnable, 3500);
        if (dismissRunnable != null) {
            loadingDialog.show();
            handler.postDelayed(dismissRunnable, AdConfig.adDelayMillis);
        }
    }
}
