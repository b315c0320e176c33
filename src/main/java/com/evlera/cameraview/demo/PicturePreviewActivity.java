/*
 * Shows a photo taken with the camera or picked from the gallery, lets the user adjust a
 * four-corner outline over it, and turns the chosen area into a flat scanned image. onCreate reads
 * the FLAG extra and calls loadFromCamera or loadFromGallery. Both turn the image upright from its
 * EXIF orientation, scale it to the frame into ScanActivity.previewBitmap, and call
 * showDetectedPolygon, which asks native code for corners and falls back to the full bitmap.
 * Pressing Done, possibly after an interstitial ad, reads the outline's corners and runs
 * WarpImageTask. The task stores the result in ScanActivity.scannedBitmap and opens
 * OtherImageFeaturesActivity, so state passes between screens through ScanActivity's static
 * fields.
 */
package com.evlera.cameraview.demo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zalrorio.camerascanner.documentscanner.AdConfig;
import com.zalrorio.camerascanner.documentscanner.AdManager;
import com.zalrorio.camerascanner.documentscanner.BitmapScaler;
import com.zalrorio.camerascanner.documentscanner.ExifHelper;
import com.zalrorio.camerascanner.documentscanner.ObjectDetectionView;
import com.zalrorio.camerascanner.documentscanner.R;
import com.zalrorio.camerascanner.documentscanner.ToolCatalog;
import com.zalrorio.camerascanner.documentscanner.ToolItem;
import com.zalrorio.camerascanner.documentscanner.activities.OtherImageFeaturesActivity;
import com.zalrorio.camerascanner.documentscanner.activities.PhotoTakeActivity;
import com.scanlibrary.ScanActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PicturePreviewActivity extends AppCompatActivity implements View.OnClickListener {
    static {
        // Both libraries load when the class is first initialized, before any native method below
        // can be called; if either is missing, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("Scanner");
    }

    /**
     * Degrees read from EXIF data; only 90, 180 and 270 lead to a rotation, and any other value
     * leaves the bitmap as decoded.
     */
    int orientation;
    /**
     * Together with bitmapWidth, set only on the gallery path, from the scaled preview bitmap.
     */
    int bitmapHeight;
    int bitmapWidth;
    ImageView previewImage;
    FrameLayout frameSource;
    /**
     * False while the outline shows the saved corners, true while it shows the full-bitmap default
     * corners; flipped by the togglePoly button.
     */
    boolean polyToggled = false;
    /**
     * Read from the outline when Done is pressed and passed to WarpImageTask.
     */
    Map<Integer, PointF> corners;
    /**
     * The detected corners, later overwritten with the user's edited corners when the toggle
     * switches to the default frame; restored when it switches back.
     */
    Map<Integer, PointF> savedCorners;
    ObjectDetectionView polygonOutline;
    /**
     * Non-cancelable progress dialog shown while waiting to display the interstitial ad.
     */
    private AdManager.AdController progressHelper;
    private InterstitialAd interstitialAd;
    /**
     * Kept, with delayedRunnable, so onPause and onDestroy can cancel a pending ad display.
     */
    private Handler handler;
    private Runnable delayedRunnable;
    private ArrayList<ToolItem> toolItems;


    /**
     * Matrix-based createBitmap sizes the output to the rotated bounds, so a 4000x3000 source
     * turned by 90 gives 3000x4000; filtering is on for smoother results.
     */
    public static Bitmap rotateBitmap(final Bitmap source, final float angle) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes pixels with a
     * power-of-two sample size so both sides stay at least reqWidth.
     */
    public static Bitmap decodeSampledBitmap(final Context context, final Uri imageUri, final int reqWidth) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // The bounds pass consumes its stream, so the real decode opens a second stream on the
        // same Uri.
        InputStream boundsStream = context.getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(boundsStream, null, options);
        boundsStream.close();

        int halfWidth = options.outWidth;
        int halfHeight = options.outHeight;

        // Example: a 4000x3000 image with reqWidth 800 halves to 2000 and 1500, both at least 800,
        // so the size becomes 2; the next halving gives 1000 and 750, and 750 fails, so decoding
        // uses 2 and yields about 2000x1500.
        int inSampleSize = 1;

        // Double the sample size while both halved dimensions stay at or above the requested size
        while ((halfWidth /= 2) >= reqWidth && (halfHeight /= 2) >= reqWidth) {
            inSampleSize *= 2;
        }

        final BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inSampleSize = inSampleSize;

        InputStream stream = context.getContentResolver().openInputStream(imageUri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options1);
        stream.close();
        return bitmap;
    }

    /**
     * The native result holds the four x values first, then the four y values; they are paired by
     * index into four points. An array shorter than eight throws, and showDetectedPolygon catches
     * that.
     */
    private List<PointF> toPointList(final Bitmap bitmap) {
        final float[] points = this.getPoints(bitmap);

        final float x1 = points[0];
        final float x2 = points[1];
        final float x3 = points[2];
        final float x4 = points[3];

        final float y1 = points[4];
        final float y2 = points[5];
        final float y3 = points[6];
        final float y4 = points[7];

        final List<PointF> pointFList = new ArrayList<>();
        pointFList.add(new PointF(x1, y1));
        pointFList.add(new PointF(x2, y2));
        pointFList.add(new PointF(x3, y3));
        pointFList.add(new PointF(x4, y4));

        return pointFList;
    }

    private Map<Integer, PointF> detectPolygon(final Bitmap bitmap) {
        final List<PointF> pointFList = this.toPointList(bitmap);
        return this.resolveCorners(bitmap, pointFList);
    }

    /**
     * Keys follow the layout WarpImageTask expects: 0 top-left, 1 top-right, 2 bottom-left, 3
     * bottom-right. For a 720x960 bitmap that gives (0,0), (720,0), (0,960) and (720,960).
     */
    private Map<Integer, PointF> defaultCorners(final Bitmap bitmap) {
        final Map<Integer, PointF> pointFMap = new HashMap<>();
        final float padding = 0;

        pointFMap.put(0, new PointF(padding, padding));
        pointFMap.put(1, new PointF(bitmap.getWidth(), padding));
        pointFMap.put(2, new PointF(padding, bitmap.getHeight()));
        pointFMap.put(3, new PointF(bitmap.getWidth(), bitmap.getHeight()));
        return pointFMap;
    }

    /**
     * Checks only the count, not whether the four points form a usable shape.
     */
    private boolean hasFourCorners(final Map<Integer, PointF> pointFMap) {
        return pointFMap.size() == 4;
    }

    /**
     * Ordering and shape validation are left to the outline view; a shape it rejects is replaced
     * by the full-bitmap corners, so the result always holds four keys.
     */
    private Map<Integer, PointF> resolveCorners(final Bitmap bitmap, final List<PointF> pointFList) {
        final Map<Integer, PointF> pointFMap = polygonOutline.getOrderedPoints(pointFList);
        if (!polygonOutline.isValidShape(pointFMap)) {
            return this.defaultCorners(bitmap);
        }

        return pointFMap;
    }

    /**
     * Sizes the outline view to ScanActivity.previewBitmap plus the scan padding on every side and
     * centers it, matching showDetectedPolygon; previewBitmap must already be set. A null map
     * changes nothing.
     */
    private void showPolygon(final Map<Integer, PointF> pointEntryMap) {
        if (pointEntryMap != null) {
            this.polygonOutline.setPoints(pointEntryMap);
            this.polygonOutline.setVisibility(View.VISIBLE);
            int padding = (int) getResources().getDimension(R.dimen.scanPadding);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScanActivity.previewBitmap.getWidth() + 2 * padding, ScanActivity.previewBitmap.getHeight() + 2 * padding);
            layoutParams.gravity = Gravity.CENTER;
            this.polygonOutline.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reads the JPEG bytes left in PhotoTakeActivity.capturedImage; when they are absent the
     * activity finishes at once. pxWidth and pxHeight are only logged.
     */
    public void loadFromCamera() {
        try {

            byte[] b = PhotoTakeActivity.capturedImage;
            if (b != null) {
                orientation = ExifHelper.getOrientationFromBytes(b);

                float logicalDensity = getResources().getDisplayMetrics().density;
                int dpHeight = (int) (getResources().getConfiguration().screenHeightDp * logicalDensity + 0.5F);
                int dpWidth = (int) (getResources().getConfiguration().screenWidthDp * logicalDensity + 0.5F);
                int pxHeight = (int) ScanActivity.dpToPx(dpHeight, getApplicationContext());
                int pxWidth = (int) ScanActivity.dpToPx(dpWidth, getApplicationContext());

                // Stored in ScanActivity for use outside this method.
                ScanActivity.halfScreenHeight = getResources().getDisplayMetrics().heightPixels / 2;

                Log.v("WnH:", pxWidth + "," + pxHeight);
                final Bitmap decoded = BitmapFactory.decodeByteArray(b, 0, b.length);

                // displayBitmap reads frameSource's current width and height, so it runs 100 ms
                // later instead of inline; if layout has not finished by then, those sizes are
                // still zero.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        displayBitmap(decoded);
                    }
                }, 100);
            } else {
                Log.e("B[]", "b is null");
                finish();
            }

        } catch (Exception e) {
            Log.e("PicturePreviewActivity", e.getMessage());
        }
    }

    /**
     * Uses two Uris from the intent: the EXIF orientation comes from "uri", the pixels from
     * "rawuri", decoded with sampling aimed at half the screen height.
     */
    public void loadFromGallery() {
        try {
            String uriString = getIntent().getStringExtra("uri");
            String rawuriS = getIntent().getStringExtra("rawuri");
            Uri uri = Uri.parse(uriString);
            Uri rawuri = Uri.parse(rawuriS);

            ScanActivity.halfScreenHeight = getResources().getDisplayMetrics().heightPixels / 2;

            this.orientation = ExifHelper.getOrientationFromUri(getApplicationContext(), uri);
            Log.e("Orientation: ", this.orientation + "");
            final Bitmap decoded = decodeSampledBitmap(this, rawuri, ScanActivity.halfScreenHeight);

            Log.e("Bitmap:", "Returned");

            if (decoded != null) {
                // Scaling needs frameSource's measured size, so the work waits for a global layout
                // pass; the listener removes itself at the end so it runs only once.
                frameSource.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Bitmap b;
                        Log.e("Orientation: ", orientation + "");
                        // Unlike the camera path, rotation here uses the native flip methods:
                        // right for 90, left for 270, and two right flips for 180.
                        if (orientation == 90)
                            b = PicturePreviewActivity.this.getFlipRightBitmap(decoded);
                        else if (orientation == 270)
                            b = PicturePreviewActivity.this.getFlipLeftBitmap(decoded);
                        else if (orientation == 180) {
                            Bitmap bi = PicturePreviewActivity.this.getFlipRightBitmap(decoded);
                            b = PicturePreviewActivity.this.getFlipRightBitmap(bi);
                        } else
                            b = decoded;


                        // Replaces the shared preview bitmap, which later sets the coordinate
                        // space for the outline and the warp.
                        ScanActivity.previewBitmap = BitmapScaler.scaleToFit(b, frameSource.getMeasuredWidth(), frameSource.getMeasuredHeight(), 0);

                        previewImage.setImageBitmap(ScanActivity.previewBitmap);
                        bitmapWidth = ScanActivity.previewBitmap.getWidth();
                        bitmapHeight = ScanActivity.previewBitmap.getHeight();

                        showDetectedPolygon(ScanActivity.previewBitmap);
                        frameSource.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The corners are in a preview of size widthPreviewImage x heightPreviewImage and are scaled
     * to the bitmap's pixels before the native warp. Example: a 2000-wide bitmap with a 1000-wide
     * preview maps x=300 to 600. WarpImageTask passes previewBitmap with its own size, so the
     * scale there is 1. Keys 0 to 3 must all be present.
     */
    public Bitmap warpBitmap(final Bitmap bitmap, final Map<Integer, PointF> pointFMap, final int widthPreviewImage, final int heightPreviewImage) {

        float scaleWidth = (float) bitmap.getWidth() / widthPreviewImage;
        float scaleHeight = (float) bitmap.getHeight() / heightPreviewImage;

        float x1 = pointFMap.get(0).x * scaleWidth;
        float y1 = pointFMap.get(0).y * scaleHeight;
        float x2 = pointFMap.get(1).x * scaleWidth;
        float y2 = pointFMap.get(1).y * scaleHeight;
        float x3 = pointFMap.get(2).x * scaleWidth;
        float y3 = pointFMap.get(2).y * scaleHeight;
        float x4 = pointFMap.get(3).x * scaleWidth;
        float y4 = pointFMap.get(3).y * scaleHeight;

        return this.getScannedBitmap(bitmap, x1, y1, x2, y2, x3, y3, x4, y4);
    }


    /**
     * Camera-path counterpart of the gallery listener: rotates with a Java matrix (-90 for 270),
     * scales to the frame, then runs detection.
     */
    public void displayBitmap(final Bitmap bitmap) {
        Bitmap b;
        if (orientation == 90)
            b = rotateBitmap(bitmap, 90);
        else if (orientation == 270)
            b = rotateBitmap(bitmap, -90);
        else if (orientation == 180)
            b = rotateBitmap(bitmap, 180);
        else
            b = bitmap;

        try {
            ScanActivity.previewBitmap = BitmapScaler.scaleToFit(b, frameSource.getWidth(), frameSource.getHeight(), 0);
            previewImage.setImageBitmap(ScanActivity.previewBitmap);
            // Its own try keeps the scaled image on screen even when corner detection fails.
            try {
                showDetectedPolygon(ScanActivity.previewBitmap);
            } catch (Exception e) {
                Log.e("PicturePreviewActivity", e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the detected corners in savedCorners so the toggle can bring them back after showing
     * the full frame.
     */
    public void showDetectedPolygon(final Bitmap bitmap) {
        try {
            Map<Integer, PointF> points = detectPolygon(bitmap);
            savedCorners = points;

            polygonOutline.setPoints(points);
            polygonOutline.setVisibility(View.VISIBLE);
            int padding = (int) getResources().getDimension(R.dimen.scanPadding);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth() + 2 * padding, bitmap.getHeight() + 2 * padding);
            layoutParams.gravity = Gravity.CENTER;
            polygonOutline.setLayoutParams(layoutParams);

            // Logged before the new layout params take effect, so these sizes are from the
            // previous layout.
            Log.e("Polywidth", "" + polygonOutline.getWidth());
            Log.e("Polyheight", "" + polygonOutline.getHeight());

        } catch (Exception e) {
            Log.e("log", e.getMessage());
        }
    }


    /**
     * Returns eight floats, x values then y values, as toPointList reads them.
     */
    public native float[] getPoints(Bitmap bitmap);

    /**
     * Receives the corners in key order 0 to 3, already in the bitmap's pixel coordinates.
     */
    public native Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);

    public native Bitmap getFlipRightBitmap(Bitmap bitmap);

    public native Bitmap getFlipLeftBitmap(Bitmap bitmap);


    /**
     * Returns to PhotoTakeActivity in a fresh task, clearing this screen from the back stack, the
     * same as the back button.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(PicturePreviewActivity.this, PhotoTakeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Runs the warp off the UI thread: it steps the corners inward from the full frame, warping at
     * each step, then warps with the exact corners and fits the result to the preview size.
     */
    private class WarpImageTask extends AsyncTask<Void, Bitmap, Bitmap> {

        int targetHeight;
        int targetWidth;
        private Map<Integer, PointF> corners;

        public WarpImageTask(final Map<Integer, PointF> corners) {
            this.corners = corners;
        }

        /**
         * Keeps the original's aspect ratio. A target that is portrait or square fixes the width;
         * otherwise the height is fixed. Example: target 720x960 and original 600x400 (ratio 1.5)
         * give 720x480; target 960x720 gives 1080x720, wider than the target. Non-positive targets
         * return the original unchanged.
         */
        private Bitmap fitBitmap(int targetWidth, int targetHeight, Bitmap original) {

            if (targetHeight <= 0 || targetWidth <= 0) {
                return original;
            }
            float originalRatio = (float) original.getWidth() / original.getHeight();
            int scaledWidth = (int) (targetHeight * originalRatio);
            int scaledHeight = targetHeight;
            if ((float) targetWidth / targetHeight <= 1.0F) {
                scaledWidth = targetWidth;
                scaledHeight = (int) (targetWidth / originalRatio);
            }

            return Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, true);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before doInBackground starts; these sizes set both the start
            // frame and the preview scale for every warp.
            targetWidth = ScanActivity.previewBitmap.getWidth();
            targetHeight = ScanActivity.previewBitmap.getHeight();


        }

        @Override
        public void onProgressUpdate(final Bitmap... values) {
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
            ScanActivity.scannedBitmap = bitmap;

            Intent intent = new Intent(PicturePreviewActivity.this, OtherImageFeaturesActivity.class);
            startActivity(intent);
        }

        @Override
        public Bitmap doInBackground(final Void... params) {

            Bitmap bitmap;

            // Reused each pass, but every pass puts fresh PointF objects into it.
            Map<Integer, PointF> finalPoints = new HashMap<>();

            float topLeftX = 0;
            float topLeftY = 0;
            // Each increment is a fifth of the distance between a frame corner and its target on
            // one axis. Example: width 1000 with top-right target x 900 gives 20, so x runs 1000,
            // 980, 960, and so on.
            float topLeftYIncrement = corners.get(0).y / 5;
            float topLeftXIncrement = corners.get(0).x / 5;

            float topRightX = targetWidth;
            float topRightY = 0;
            float topRightYIncrement = corners.get(1).y / 5;
            float topRightXIncrement = (targetWidth - corners.get(1).x) / 5;

            float botLeftX = 0;
            float botLeftY = targetHeight;
            float botLeftYIncrement = (targetHeight - corners.get(2).y) / 5;
            float botLeftXIncrement = corners.get(2).x / 5;

            float botRightX = targetWidth;
            float botRightY = targetHeight;
            float botRightYIncrement = (targetHeight - corners.get(3).y) / 5;
            float botRightXIncrement = (targetWidth - corners.get(3).x) / 5;

            // Move the corners from the full frame towards the selected ones in fifths, publishing each intermediate warp
            while ((topLeftX < corners.get(0).x || topRightX > corners.get(1).x || botLeftX < corners.get(2).x || botRightX > corners.get(3).x) || (topLeftY < corners.get(0).y || topRightY < corners.get(1).y || botLeftY > corners.get(2).y || botRightY > corners.get(3).y)) {
                PointF ptf = new PointF();
                ptf.set(topLeftX, topLeftY);
                finalPoints.put(0, ptf);

                PointF ptf1 = new PointF();
                ptf1.set(topRightX, topRightY);
                finalPoints.put(1, ptf1);

                PointF ptf2 = new PointF();
                ptf2.set(botLeftX, botLeftY);
                finalPoints.put(2, ptf2);

                PointF ptf3 = new PointF();
                ptf3.set(botRightX, botRightY);
                finalPoints.put(3, ptf3);

                // A full native warp of the preview bitmap on every pass; these intermediate
                // results go only to publishProgress.
                bitmap = warpBitmap(ScanActivity.previewBitmap, finalPoints, targetWidth, targetHeight);

                publishProgress(bitmap);

                topLeftX += topLeftXIncrement;
                topLeftY += topLeftYIncrement;

                topRightX -= topRightXIncrement;
                topRightY += topRightYIncrement;

                botLeftX += botLeftXIncrement;
                botLeftY -= botLeftYIncrement;

                botRightX -= botRightXIncrement;
                botRightY -= botRightYIncrement;
            }
            // The final warp uses the exact chosen corners, not the loop's last stepped values.
            ScanActivity.scannedBitmap = warpBitmap(ScanActivity.previewBitmap, corners, targetWidth, targetHeight);

            try {
                // Rescales the warped result toward the preview's size; if this fails, the
                // unscaled warp is kept.
                ScanActivity.scannedBitmap = fitBitmap(targetWidth, targetHeight, ScanActivity.scannedBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ScanActivity.scannedBitmap;
        }
    }


    @Override
    public void onClick(final View v) {

        // With a loaded ad, a progress dialog waits AdConfig.adDelayMillis, then the ad is shown.
        // The listener set here replaces the one from onCreate, and the warp starts only from
        // onInterstitialDismissed.
        if (v.getId() == R.id.done) {
            if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                progressHelper = new AdManager.AdController(PicturePreviewActivity.this);
                progressHelper.setCancelable(false);
                progressHelper.show();
                this.handler = new Handler();
                delayedRunnable =
                        new Runnable() {
                            public void run() {
                                if (progressHelper != null) {
                                    progressHelper.dismiss();
                                }
                                interstitialAd.show();
                                interstitialAd.setAdListener(
                                        new InterstitialAdListener() {
                                            @Override
                                            public void onInterstitialDismissed(Ad ad) {
                                                // Corners are read after the ad closes, so any edits
                                                // made before Done was pressed are used.
                                                corners = polygonOutline.getPoints();

                                                if (hasFourCorners(corners)) {
                                                    try {
                                                        new WarpImageTask(corners).execute();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onInterstitialDisplayed(Ad ad) {}
                                            @Override
                                            public void onAdClicked(Ad ad) {}
                                            @Override
                                            public void onLoggingImpression(Ad ad) {}
                                            @Override
                                            public void onAdLoaded(Ad ad) {}
                                            @Override
                                            public void onError(Ad ad, AdError adError) {}
                                        });
                            }
                        };
                handler.postDelayed(delayedRunnable, AdConfig.adDelayMillis);
            } else {

                // Without an ad the corners are read at once; an outline with fewer than four
                // points does nothing.
                corners = polygonOutline.getPoints();

                if (!hasFourCorners(corners)) {
                    return;
                }
                try {
                    new WarpImageTask(corners).execute();
                } catch (Exception e) {
                    Log.e("PicturePreviewActivity", e.getMessage());
                }

            }

        } else if (v.getId() == R.id.back) {
            Intent intent = new Intent(PicturePreviewActivity.this, PhotoTakeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (v.getId() == R.id.togglePoly) {
            // Before switching to the default frame, the current, possibly edited, outline is
            // saved so switching back restores it rather than the original detection.
            try {
                if (!polyToggled)
                    savedCorners = polygonOutline.getPoints();
            } catch (Exception e) {
                Log.e("PicturePreviewActivity", e.getMessage());
            }

            if (!polyToggled) {
                polyToggled = true;
            } else {
                polyToggled = false;
            }

            // Example: detected corners, toggle on, full-frame outline shown; toggle off, saved
            // corners shown again.
            if (!polyToggled) {

                if (savedCorners != null) {
                    showPolygon(savedCorners);
                }

            } else {

                try {
                    showPolygon(defaultCorners(ScanActivity.previewBitmap));
                } catch (Exception e) {
                    Log.e("PicturePreviewActivity", e.getMessage());
                }

            }
        }
    }


    /**
     * Views are bound first because both loaders and the layout listeners use frameSource,
     * previewImage and polygonOutline.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.picturepreviewactivity);


        previewImage = findViewById(R.id.image);
        polygonOutline = findViewById(R.id.polygon_outline);
        frameSource = findViewById(R.id.frame_source);


        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.togglePoly).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);

        // Loading starts here so the ad may be ready by the time Done is pressed; onClick only
        // shows it once isAdLoaded is true.
        interstitialAd = new InterstitialAd(this, getResources()
                .getString(R.string.fbinterstial));

        // load the ad
        interstitialAd.loadAd();

        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });


        // Built from the parallel arrays ToolCatalog.TITLES and ToolCatalog.ICONS by index, so
        // TITLES must be at least as long as ICONS.
        toolItems = new ArrayList<>();
        for (int i = 0; i < ToolCatalog.ICONS.length; i++) {
            toolItems.add(new ToolItem(ToolCatalog.TITLES[i], ToolCatalog.ICONS[i]));
        }

        // Records the frame's size in ScanActivity after the first layout, then removes itself so
        // it runs once.
        frameSource.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ScanActivity.frameWidth = frameSource.getWidth();
                ScanActivity.frameHeight = frameSource.getHeight();
                frameSource.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // A missing FLAG extra makes flag null, and compareTo throws; the catch below sends the
        // user back to PhotoTakeActivity. Any value other than CAMERA or GALLERY loads nothing.
        String flag = getIntent().getStringExtra("FLAG");

        try {
            /*Loads the image captured by the camera*/
            if (flag.compareTo("CAMERA") == 0) {
                loadFromCamera();
            }
            /*Loads the image the user selected from the gallery*/
            else if (flag.compareTo("GALLERY") == 0) {
                loadFromGallery();
            }
        } catch (Exception e) {
            Log.e("PicturePreviewActivity", e.getMessage());
            Intent intent = new Intent(PicturePreviewActivity.this, PhotoTakeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Cancels a pending ad display and closes the dialog so neither runs against a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null && delayedRunnable != null) {
            handler.removeCallbacks(delayedRunnable);
        }
        if (progressHelper != null) {
            progressHelper.dismiss();
        }
    }

    /**
     * Same cleanup on pause: leaving during the ad delay cancels the ad and its warp, so Done must
     * be pressed again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (handler != null && delayedRunnable != null) {
            handler.removeCallbacks(delayedRunnable);
        }
        if (progressHelper != null) {
            progressHelper.dismiss();
        }
    }

}
