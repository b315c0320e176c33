/*
 * Shows a photo taken with the camera or picked from the gallery and outlines the document in it.
 * The outline comes from native corner detection, and the user can adjust it before the image is
 * perspective-cropped. onCreate reads the "FLAG" extra and picks a load path. That path decodes
 * and rotates the image, scales it into sourceFrame as the static previewBitmap, and runs
 * detection so the outline view gets four corners in previewBitmap's pixel space. Tapping done
 * either crops at once or first shows a loaded interstitial ad and crops when it is dismissed.
 * CropTask stores the result in the static scannedBitmap before it starts
 * OtherImageFeaturesActivity.
 */
package com.scanlibrary;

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

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanActivity extends AppCompatActivity implements View.OnClickListener {

    static {
        // Both native libraries load when the class is first initialised, before getPoints or
        // getScannedBitmap can be called; if either is missing, initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("opencv_java3");
        System.loadLibrary("Scanner");
    }

    public static int scanFlag;
    /**
     * Half the display height in pixels, set by both load paths; the gallery path also uses it as
     * the minimum side when decoding.
     */
    public static int halfScreenHeight;
    /**
     * The source image scaled into sourceFrame; the outline's corner points are in its pixel
     * space, and CropTask crops from it.
     */
    public static Bitmap previewBitmap;
    /**
     * Holds the crop result; CropTask writes it in the background and again in onPostExecute,
     * before the next activity starts.
     */
    public static Bitmap scannedBitmap;
    /**
     * Recorded once, after the first layout pass of sourceFrame in onCreate.
     */
    public static int frameHeight, frameWidth;
    private InterstitialAd interstitialAd;
    private AdManager.AdController loadingHelper;

    /**
     * Kept as fields so onPause and onDestroy can cancel a pending ad display that has not yet
     * run.
     */
    private Handler handler;
    private Runnable delayedAction;
    private ArrayList<ToolItem> filterItems;
    ImageView previewImage;
    ObjectDetectionView polygonOutline;
    FrameLayout sourceFrame;
    /**
     * Set only by the gallery load path, after the layout pass.
     */
    int previewWidth;
    int previewHeight;
    /**
     * EXIF rotation in degrees; setPreviewBitmap turns the image upright for 90, 180 or 270 and
     * leaves any other value unrotated.
     */
    int orientation;
    /**
     * The last detected or user-set corners, restored when the toggle switches back from
     * full-image corners.
     */
    Map<Integer, PointF> savedPoints;
    Map<Integer, PointF> currentPoints;
    /**
     * True while the outline shows the full-image corners instead of the saved ones.
     */
    boolean toggleState = false;

    /**
     * Returns a new bitmap rotated by degrees with filtering; at 90 or -90 degrees the width and
     * height swap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales by densityDpi relative to the 160 dpi baseline; for example, 10 dp at 480 dpi gives
     * 10 * 3 = 30 px.
     */
    public static float dpToPx(float dp, Context context) {
        int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        return dp * (densityDpi / 160.0f);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at or above minSide.
     * For example, 4000x3000 with minSide=800 halves once to 2000x1500 and then stops, because
     * 3000/4 = 750 is below 800.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int minSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode returns no bitmap and fills only outWidth and outHeight, so the
        // stream is spent and must be reopened for the real decode below.
        options.inJustDecodeBounds = true;
        InputStream boundsStream = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(boundsStream, null, options);
        boundsStream.close();
        int width = options.outWidth;
        int height = options.outHeight;
        int sampleSize = 1;
        // If either side is already under 2 * minSide, the loop exits at once and the image
        // decodes at full size with sampleSize 1.
        while (true) {
            if (width / 2 < minSide) {
                break;
            } else if (height / 2 < minSide) {
                break;
            } else {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
        // The loop only doubles, so the decoder gets an exact power of two.
        sampleOptions.inSampleSize = sampleSize;
        InputStream stream = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, sampleOptions);
        stream.close();
        return bitmap;
    }

    /**
     * The result is read as at least eight floats, with all x values before all y values.
     */
    public native float[] getPoints(Bitmap bitmap);

    /**
     * Native perspective warp of the quadrilateral given by four corners in the bitmap's own pixel
     * coordinates.
     */
    public native Bitmap getScannedBitmap(Bitmap bitmap, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4);

    private List<PointF> toPointList(Bitmap bitmap) {
        // the native detector returns the four x coordinates followed by the four y coordinates
        float[] coordinates = getPoints(bitmap);
        float x0 = coordinates[0];
        float x1 = coordinates[1];
        float x2 = coordinates[2];
        float x3 = coordinates[3];
        float y0 = coordinates[4];
        float y1 = coordinates[5];
        float y2 = coordinates[6];
        float y3 = coordinates[7];

        // Pairs x[k] with y[k], keeping the detector's corner order before getOrderedPoints
        // reorders them.
        ArrayList<PointF> points = new ArrayList<>();
        points.add(new PointF(x0, y0));
        points.add(new PointF(x1, y1));
        points.add(new PointF(x2, y2));
        points.add(new PointF(x3, y3));
        return points;
    }

    /**
     * Runs native detection and then validation, so an unusable shape falls back to the full-image
     * corners.
     */
    private Map<Integer, PointF> detectPoints(Bitmap bitmap) {
        return validatePoints(bitmap, toPointList(bitmap));
    }

    /**
     * Index 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right, the same order CropTask
     * assumes. For example, a 600x800 bitmap gives (0,0), (600,0), (0,800) and (600,800).
     */
    private Map<Integer, PointF> defaultCorners(Bitmap bitmap) {
        Map<Integer, PointF> corners = new HashMap<>();
        corners.put(0, new PointF(0.0f, 0.0f));
        corners.put(1, new PointF(bitmap.getWidth(), 0.0f));
        corners.put(2, new PointF(0.0f, bitmap.getHeight()));
        corners.put(3, new PointF(bitmap.getWidth(), bitmap.getHeight()));
        return corners;
    }

    /**
     * Guards cropToPoints, which reads keys 0 to 3 and would fail on a smaller map.
     */
    private boolean hasFourPoints(Map<Integer, PointF> map) {
        return map.size() == 4;
    }

    /**
     * The outline view puts the raw points into its index order; if it rejects the ordered shape,
     * the full-image rectangle is used instead.
     */
    private Map<Integer, PointF> validatePoints(Bitmap bitmap, List<PointF> list) {
        Map<Integer, PointF> orderedPoints = polygonOutline.getOrderedPoints(list);
        if (!polygonOutline.isValidShape(orderedPoints)) {
            return defaultCorners(bitmap);
        }
        return orderedPoints;
    }

    public static void wrapWeakReference(byte[] bytes) {
        if (bytes != null) {
            WeakReference weakReference = new WeakReference(bytes);
        }
    }

    /**
     * A null map leaves the outline untouched. Otherwise the view is sized to previewBitmap plus
     * scanPadding on each side and centred, so it matches the bitmap shown in the frame.
     */
    private void showPolygon(Map<Integer, PointF> map) {
        if (map != null) {
            polygonOutline.setPoints(map);
            polygonOutline.setVisibility(View.VISIBLE);
            int dimension = (int) getResources().getDimension(R.dimen.scanPadding) * 2;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(previewBitmap.getWidth() + dimension, previewBitmap.getHeight() + dimension);
            layoutParams.gravity = Gravity.CENTER;
            polygonOutline.setLayoutParams(layoutParams);
        }
    }

    /**
     * Reads the bytes PhotoTakeActivity left in its static field; if none are there, the activity
     * finishes without showing anything.
     */
    public void loadFromCamera() {
        try {
            final byte[] b = PhotoTakeActivity.capturedImage;

            if (b == null) {
                Log.e("B[]", "b is null");
                finish();
                return;
            }

            // Orientation must be read from the raw bytes, because the decoded Bitmap carries no
            // EXIF data.
            orientation = ExifHelper.getOrientationFromBytes(b);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);

            float density = getResources().getDisplayMetrics().density;

            int height = (int) (getResources().getConfiguration().screenHeightDp * density + 0.5f);
            int width = (int) (getResources().getConfiguration().screenWidthDp * density + 0.5f);

            height = (int) (dpToPx(height, getApplicationContext()));
            width = (int) (dpToPx(width, getApplicationContext()));

            halfScreenHeight = getResources().getDisplayMetrics().heightPixels / 2;

            Log.v("WnH:", width + "," + height);

            // setPreviewBitmap reads sourceFrame's width and height, which are zero until the
            // frame has been laid out; the 100 ms delay defers that read.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    setPreviewBitmap(bitmap);
                }
            }, 100);
        } catch (Exception e) {
            Log.e("ScanActivity", e.getMessage());
        }
    }

    public void loadFromGallery() {
        try {
            // Two URIs arrive: "uri" is read only for EXIF orientation and "rawuri" for the
            // pixels; a missing extra makes parse throw, which the catch below absorbs.
            Uri uri = Uri.parse(getIntent().getStringExtra("uri"));
            final Uri rawUri = Uri.parse(getIntent().getStringExtra("rawuri"));

            halfScreenHeight = getResources().getDisplayMetrics().heightPixels / 2;

            orientation = ExifHelper.getOrientationFromUri(getApplicationContext(), uri);
            Log.e("Orientation: ", "" + orientation);

            // The decode keeps both sides at or above half the screen height. For example, on a
            // 2000 px tall display minSide is 1000, so a 4000x3000 image decodes at 2000x1500.
            final Bitmap bitmap = decodeSampledBitmap(this, rawUri, halfScreenHeight);

            Log.e("Bitmap:", "Returned");

            if (bitmap != null) {
                // Measured sizes are only valid after layout, so scaling and detection wait for
                // the first global layout. The listener then removes itself so detection runs
                // once; a null bitmap leaves the preview empty.
                sourceFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        Log.e("Orientation: ", "" + orientation);
                        previewBitmap = BitmapScaler.scaleToFit(bitmap, sourceFrame.getMeasuredWidth(), sourceFrame.getMeasuredHeight(), 0);
                        previewImage.setImageBitmap(previewBitmap);
                        previewWidth = previewBitmap.getWidth();
                        previewHeight = previewBitmap.getHeight();
                        showDetectedPolygon(previewBitmap);
                        sourceFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Matrix getPreviewMatrix() {
        return previewImage.getImageMatrix();
    }

    /**
     * Maps points from a width x height space into the bitmap's pixels. For example, with a
     * 1200x1600 bitmap and a 600x800 space the scale is 2, so (100,50) becomes (200,100); CropTask
     * passes previewBitmap's own size, so its scale is 1.
     */
    public Bitmap cropToPoints(Bitmap bitmap, Map<Integer, PointF> map, int width, int height) {
        float xScale = (float) bitmap.getWidth() / width;
        float yScale = (float) bitmap.getHeight() / height;
        return getScannedBitmap(bitmap, map.get(0).x * xScale, map.get(0).y * yScale, map.get(1).x * xScale, map.get(1).y * yScale, map.get(2).x * xScale, map.get(2).y * yScale, map.get(3).x * xScale, map.get(3).y * yScale);
    }

    /**
     * The parameter shadows the static scannedBitmap, so rotation replaces only the local
     * reference and the field is untouched. Android rotates positive angles clockwise, so 270 is
     * undone with -90.
     */
    public void setPreviewBitmap(Bitmap scannedBitmap) {
        if (orientation == 90) {
            scannedBitmap = rotateBitmap(scannedBitmap, 90.0f);
        } else if (orientation == 270) {
            scannedBitmap = rotateBitmap(scannedBitmap, -90.0f);
        } else if (orientation == 180) {
            scannedBitmap = rotateBitmap(scannedBitmap, 180.0f);
        }
        try {
            // The inner try keeps a detection failure from hiding the preview that was just set.
            previewBitmap = BitmapScaler.scaleToFit(scannedBitmap, sourceFrame.getWidth(), sourceFrame.getHeight(), 0);
            previewImage.setImageBitmap(previewBitmap);
            try {
                showDetectedPolygon(previewBitmap);
            } catch (Exception e) {
                Log.e("ScanActivity", e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detection runs on the bitmap actually displayed, so the returned corners are already in the
     * outline's coordinate space; they are also saved for the toggle.
     */
    public void showDetectedPolygon(Bitmap bitmap) {
        try {
            Map<Integer, PointF> detectPoints = detectPoints(bitmap);
            savedPoints = detectPoints;
            polygonOutline.setPoints(detectPoints);
            polygonOutline.setVisibility(View.VISIBLE);
            int dimension = ((int) getResources().getDimension(R.dimen.scanPadding)) * 2;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bitmap.getWidth() + dimension, bitmap.getHeight() + dimension);
            layoutParams.gravity = Gravity.CENTER;
            polygonOutline.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Log.e("ScanActivity", e.getMessage());
        }
    }

    /**
     * onPreExecute captures previewBitmap's size on the UI thread. doInBackground then makes a
     * series of intermediate crops with the corners moving inward, followed by the final crop, and
     * onPostExecute hands the result on.
     */
    private class CropTask extends AsyncTask<Void, Bitmap, Bitmap> {
        /**
         * Filled by onPreExecute, which runs before doInBackground reads them.
         */
        int imageHeight;
        int imageWidth;
        private Map<Integer, PointF> cropPoints;

        public CropTask(Map<Integer, PointF> map) {
            cropPoints = map;
        }

        /**
         * Fits the bitmap's aspect ratio inside width x height, fixing the shorter target side. For
         * example, a 1000x800 target with ratio 0.5 gives 400x800. Non-positive targets return the
         * bitmap unchanged.
         */
        private Bitmap scaleToFit(int width, int height, Bitmap bitmap) {
            if (height <= 0 || width <= 0) {
                return bitmap;
            }
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
            float targetWidth = width;
            float targetHeight = height;
            if (targetWidth / targetHeight > 1.0f) {
                width = (int) (targetHeight * ratio);
            } else {
                height = (int) (targetWidth / ratio);
            }
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        public Bitmap doInBackground(Void... params) {
            Map<Integer, PointF> stepPoints = new HashMap<>();
            // each corner starts at the image edge and moves a fifth of the way to its target per step
            float x0 = 0.0f;
            float y0 = 0.0f;
            float x1 = imageWidth;
            float y1 = 0.0f;
            float x2 = 0.0f;
            float y2 = imageHeight;
            float x3 = imageWidth;
            float y3 = imageHeight;
            // Loops until every corner reaches its target, about five steps. For example, with a
            // top-left target of (100,50), x0 goes 0, 20, 40, 60, 80, 100. A corner whose target
            // is the image edge moves by zero and never keeps the loop going; with full-image
            // corners the loop body never runs.
            while (x0 < cropPoints.get(0).x || x1 > cropPoints.get(1).x || x2 < cropPoints.get(2).x || x3 > cropPoints.get(3).x || y0 < cropPoints.get(0).y || y1 < cropPoints.get(1).y || y2 > cropPoints.get(2).y || y3 > cropPoints.get(3).y) {
                PointF pointF = new PointF();
                pointF.set(x0, y0);
                stepPoints.put(0, pointF);
                PointF pointF2 = new PointF();
                pointF2.set(x1, y1);
                stepPoints.put(1, pointF2);
                PointF pointF3 = new PointF();
                pointF3.set(x2, y2);
                stepPoints.put(2, pointF3);
                PointF pointF4 = new PointF();
                pointF4.set(x3, y3);
                stepPoints.put(3, pointF4);
                // Each step runs the native crop on the background thread and delivers the
                // intermediate bitmap to onProgressUpdate on the UI thread.
                publishProgress(cropToPoints(previewBitmap, stepPoints, imageWidth, imageHeight));
                x0 += cropPoints.get(0).x / 5.0f;
                x1 -= (imageWidth - cropPoints.get(1).x) / 5.0f;
                x2 += cropPoints.get(2).x / 5.0f;
                x3 -= (imageWidth - cropPoints.get(3).x) / 5.0f;
                y0 += cropPoints.get(0).y / 5.0f;
                y1 += cropPoints.get(1).y / 5.0f;
                y2 -= (imageHeight - cropPoints.get(2).y) / 5.0f;
                y3 -= (imageHeight - cropPoints.get(3).y) / 5.0f;
            }
            Bitmap cropped = cropToPoints(previewBitmap, this.cropPoints, this.imageWidth, this.imageHeight);
            // Assigned before scaling, so if scaling throws the unscaled crop is still returned.
            scannedBitmap = cropped;
            try {
                // Fits the crop inside previewBitmap's box, keeping its own aspect ratio.
                scannedBitmap = scaleToFit(this.imageWidth, this.imageHeight, cropped);
                return scannedBitmap;
            } catch (Exception e) {
                e.printStackTrace();
                return scannedBitmap;
            }
        }

        public void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the UI thread and stores the result in the static field before the next
            // activity starts.
            scannedBitmap = bitmap;
            startActivity(new Intent(ScanActivity.this, OtherImageFeaturesActivity.class));
        }

        public void onProgressUpdate(Bitmap... values) {
            super.onProgressUpdate(values);
        }

        public void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread, so the background loop works with fixed dimensions.
            imageWidth = previewBitmap.getWidth();
            imageHeight = previewBitmap.getHeight();
        }
    }

    public void onBackPressed() {
        Intent intent = new Intent(this, PhotoTakeActivity.class);
        // Clearing the task returns to a fresh PhotoTakeActivity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    public void onClick(View view) {
        if (view.getId() == R.id.done) {
            if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
                // Reads the corners from the outline view, so any drags by the user are included.
                Map<Integer, PointF> points = polygonOutline.getPoints();
                currentPoints = points;
                // With fewer than four points the tap does nothing.
                if (hasFourPoints(points)) {
                    try {
                        new CropTask(currentPoints).execute();
                        return;
                    } catch (Exception e) {
                        Log.e("ScanActivity", e.getMessage());
                        return;
                    }
                } else {
                    return;
                }
            }
            // Otherwise a non-cancelable loading dialog shows for AdConfig.adDelayMillis ms, then the ad
            // is shown. The crop only starts when the ad is dismissed.
            loadingHelper = new AdManager.AdController(this);
            loadingHelper.setCancelable(false);
            loadingHelper.show();
            handler = new Handler();
            delayedAction = new Runnable() {
                public void run() {

                    // The dialog is dismissed before the ad shows, so the two never overlap.
                    if (loadingHelper != null) {
                        loadingHelper.dismiss();
                    }
                    interstitialAd.show();
                    // This listener replaces the empty one set in onCreate; only dismissal is
                    // handled, and it starts the crop.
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
                            // Corners are read again at dismissal rather than reusing the ones
                            // read at tap time.
                            currentPoints = polygonOutline.getPoints();
                            if (hasFourPoints(currentPoints)) {
                                try {
                                    new CropTask(currentPoints).execute();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
            };
            // onPause and onDestroy remove this callback, so the ad cannot appear after the
            // activity has left the foreground.
            handler.postDelayed(delayedAction, AdConfig.adDelayMillis);
        } else if (view.getId() == R.id.back) {
            // Same navigation as onBackPressed: a fresh PhotoTakeActivity task, then this activity
            // finishes.
            Intent intent = new Intent(this, PhotoTakeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else if (view.getId() == R.id.toggleclick) { // tap to toggle outline
            try {
                // The user's points are saved only when switching to full-image mode. For example,
                // the first tap saves them and shows the default corners, and the second tap shows
                // the saved points again.
                if (!toggleState) {
                    savedPoints = polygonOutline.getPoints();
                }
            } catch (Exception e) {
                Log.e("ScanActivity", e.getMessage());
            }

            if (!toggleState) {
                toggleState = true;
            } else {
                toggleState = false;
            }

            if (!toggleState) {
                if (savedPoints != null) {
                    showPolygon(savedPoints);
                }
            } else {
                try {
                    showPolygon(defaultCorners(previewBitmap));
                } catch (Exception e) {
                    Log.e("ScanActivity", e.getMessage());
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picturepreviewactivity);
        previewImage = findViewById(R.id.image);
        polygonOutline = findViewById(R.id.polygon_outline);
        sourceFrame = findViewById(R.id.frame_source);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.toggleclick).setOnClickListener(this);
        findViewById(R.id.done).setOnClickListener(this);

        // facebook initialization

        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fbinterstial));
        interstitialAd.loadAd();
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

            }
        });

        filterItems = new ArrayList<>();
        // TITLES and ICONS are parallel arrays, so TITLES must be at least as long as ICONS.
        for (int i = 0; i < ToolCatalog.ICONS.length; i++) {
            filterItems.add(new ToolItem(ToolCatalog.TITLES[i], ToolCatalog.ICONS[i]));
        }

        // get frame measurements

        sourceFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                frameWidth = sourceFrame.getWidth();
                frameHeight = sourceFrame.getHeight();
                sourceFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // A missing FLAG makes compareTo throw a NullPointerException, which the catch turns into
        // a return to PhotoTakeActivity; any value other than CAMERA or GALLERY loads nothing.
        String flag = getIntent().getStringExtra("FLAG");
        try {
            if (flag.compareTo("CAMERA") == 0) {
                loadFromCamera();
            } else if (flag.compareTo("GALLERY") == 0) {
                loadFromGallery();
            }
        } catch (Exception e) {
            Intent i = new Intent(this, PhotoTakeActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // removeCallbacks has no effect if the runnable has already run.
        if (handler != null && delayedAction != null) {
            handler.removeCallbacks(delayedAction);
        }

        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling here stops the delayed ad from showing, and the dialog from staying up, after
        // the user leaves the screen.
        if (handler != null && delayedAction != null) {
            handler.removeCallbacks(delayedAction);
        }

        if (loadingHelper != null) {
            loadingHelper.dismiss();
        }
    }
}
