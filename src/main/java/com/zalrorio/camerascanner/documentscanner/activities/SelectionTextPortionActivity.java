/*
 * Lets the user rotate an image and crop the part that holds text, then passes the crop to
 * EnhancedPortionActivity through the static croppedImage. The image arrives as a URI string under
 * the key that SavedImageViewActivity sends. An interstitial ad starts loading in onCreate. If it
 * has loaded by the time Next is tapped, a loading dialog covers a wait, the ad is shown, and the
 * crop starts only when the ad is dismissed; otherwise the crop starts at once. onPause and
 * onDestroy cancel a pending ad and close the dialog.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zalrorio.camerascanner.documentscanner.AdConfig;
import com.zalrorio.camerascanner.documentscanner.AdManager.AdController;
import com.zalrorio.camerascanner.documentscanner.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class SelectionTextPortionActivity extends AppCompatActivity {

    static String logTag = "CropRotateActivity";

    CropImageView cropImageView;
    Context context;
    private String imageUri;
    /**
     * Set from each finished crop just before EnhancedPortionActivity starts; public and static,
     * so it can be read without an intent extra.
     */
    public static Bitmap croppedImage;

    private InterstitialAd interstitialAd;
    private AdController loadingDialog;
    /**
     * This field and showAdRunnable stay null until the ad path first runs, so onPause and
     * onDestroy check both before cancelling.
     */
    private Handler delayHandler;
    private Runnable showAdRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_textportionactivity);
        try {

            context = this;
            imageUri = getIntent().getStringExtra("com.ltapps.textscanner.message");
            cropImageView = findViewById(R.id.cropImageView);
            // The image loads in the background; a missing extra makes Uri.parse throw, and the
            // catch logs it, skipping the rest of the button setup.
            cropImageView.setImageUriAsync(Uri.parse(imageUri));

            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });


            findViewById(R.id.rotate_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap turns the image a quarter turn, so a left tap followed by a right
                    // tap brings it back to where it was.
                    cropImageView.rotateImage(-90);
                }
            });

            findViewById(R.id.rotate_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    cropImageView.rotateImage(90);
                }
            });


            findViewById(R.id.nextStep).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // With a loaded ad, crop only after it is dismissed; otherwise crop right away
                    if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                        // A non-cancelable dialog covers the AdConfig.adDelayMillis wait before the ad
                        // appears.
                        loadingDialog = new AdController(SelectionTextPortionActivity.this);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();

                        delayHandler = new Handler();
                        showAdRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }

                                interstitialAd.show();
                                // Replaces the listener set in onCreate; of its callbacks, only
                                // onInterstitialDismissed does anything, and it starts the crop.
                                interstitialAd.setAdListener(new InterstitialAdListener() {
                                    @Override
                                    public void onError(Ad ad, AdError adError) {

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

                                    @Override
                                    public void onInterstitialDisplayed(Ad ad) {

                                    }

                                    @Override
                                    public void onInterstitialDismissed(Ad ad) {

                                        // The crop runs in the background and its result comes to
                                        // this listener, which stores the bitmap and opens the
                                        // next screen.
                                        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {

                                            @Override
                                            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {

                                                croppedImage = result.getBitmap();
                                                startActivity(new Intent(SelectionTextPortionActivity.this ,EnhancedPortionActivity.class));

                                            }
                                        });
                                        cropImageView.getCroppedImageAsync();
                                    }
                                });
                            }
                        };
                        // If the activity pauses before this fires, onPause removes it, so neither
                        // the ad nor the crop starts; tapping Next again starts over.
                        delayHandler.postDelayed(showAdRunnable , AdConfig.adDelayMillis);

                    } else {


                        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
                            @Override
                            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {

                                croppedImage = result.getBitmap();
                                startActivity(new Intent(SelectionTextPortionActivity.this ,EnhancedPortionActivity.class));

                            }
                        });
                        cropImageView.getCroppedImageAsync();
                    }



                }
            });

        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }

        // Built after the try block, so the ad loads even if button setup failed; loading in
        // onCreate gives it time to be ready before Next is tapped.
        interstitialAd = new InterstitialAd(SelectionTextPortionActivity.this, getResources().getString(R.string.fbinterstial));
        interstitialAd.loadAd();
        // Every callback here is empty; whether the ad has loaded when Next is tapped is what
        // decides the path.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed

            }

            @Override
            public void onAdClicked(Ad ad) {
                // Interstitial ad clicked

            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Interstitial ad impression logged

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback

            }

        });
    }

    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same cleanup as onPause, for the case where the activity is destroyed during the wait;
        // the ad is released too.
        if (delayHandler != null && showAdRunnable != null) {
            delayHandler.removeCallbacks(showAdRunnable);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        interstitialAd.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending ad from appearing after the user has left, and closes the dialog so it
        // is not left over the screen on return.
        if (delayHandler != null && showAdRunnable != null) {
            delayHandler.removeCallbacks(showAdRunnable);
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
