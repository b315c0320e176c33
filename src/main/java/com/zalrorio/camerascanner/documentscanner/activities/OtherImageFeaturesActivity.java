/*
 * Lets the user filter, flip or rotate the scanned page held in ScanActivity.scannedBitmap, then
 * save the filtered result as a JPEG, or as a one-page PDF plus a JPEG, under DocsScanner/.CamDocs
 * on external storage. onCreate starts one ThumbnailFilterTask per filter to fill the preview
 * strip. Each filter pick, flip or rotate reruns applyFilter, which reads ScanActivity.scanFlag
 * and stores the filtered copy in the static resultBitmap. A save sets the saveAsImage and
 * saveAsPdf flags, sometimes after an interstitial ad, then runs SaveTask, whose background step
 * calls saveDocument to write resultBitmap. The flags, saveFailed and resultBitmap are shared
 * state, so the flags must be set before a SaveTask starts.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evlera.cameraview.demo.PicturePreviewActivity;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zalrorio.camerascanner.documentscanner.AdConfig;
import com.zalrorio.camerascanner.documentscanner.FilterAdapter;
import com.zalrorio.camerascanner.documentscanner.R;
import com.zalrorio.camerascanner.documentscanner.ToolCatalog;
import com.zalrorio.camerascanner.documentscanner.ToolItem;
import com.zalrorio.camerascanner.documentscanner.AdManager.AdController;
import com.scanlibrary.ScanActivity;
import com.xinlan.imageeditlibrary.editimage.fliter.PhotoProcessing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherImageFeaturesActivity extends AppCompatActivity implements View.OnClickListener, FilterAdapter.OnFilterSelectedListener {
    /**
     * Tag for every Log.e call in this class.
     */
    private static String LOG_TAG = "EffectsActivity";
    /**
     * Together with saveAsPdf, picks what saveDocument writes. The image wins when both are true,
     * and saveDocument clears the flag it acted on.
     */
    boolean saveAsImage = true;
    /**
     * Read by saveDocument only when saveAsImage is false.
     */
    boolean saveAsPdf = true;
    /**
     * Set by a save that failed to write; SaveTask clears it before each save.
     */
    private boolean saveFailed;
    /**
     * Static, so it outlives this instance. Holds the last bitmap applyFilter produced, which the
     * save paths write.
     */
    public static Bitmap resultBitmap;
    /**
     * Fixed when the activity is created. Every PDF save from one instance therefore reuses the
     * names <timestamp>.pdf and IMG_PDF_<timestamp>.jpg, and a later save replaces the earlier
     * files.
     */
    private String timestamp = String.valueOf(System.currentTimeMillis());
    private ImageView imageView;
    /**
     * Thumbnails in the order their tasks finished; the adapter reads this same list.
     */
    List<Bitmap> thumbnails;
    RelativeLayout parentLayout;
    ProgressBar progressBar;
    /**
     * Loaded in onCreate. The save choices only go through the ad when isAdLoaded() reports true.
     */
    private InterstitialAd interstitialAd;
    /**
     * Non-cancelable dialog shown during the ad delay; onPause and onDestroy dismiss it.
     */
    private AdController saveHelper;
    /**
     * Kept as a field, like adRunnable, so onPause and onDestroy can remove the pending ad step.
     * Each ad-path save choice replaces both.
     */
    private Handler delayHandler;
    private Runnable adRunnable;
    /**
     * Set to this in onCreate and used for Glide and the SaveTask progress dialog.
     */
    Context context;
    private FilterAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * One ToolItem per ToolCatalog entry: the labels and icons of the filter strip.
     */
    private ArrayList<ToolItem> filterItems;

    /**
     * Writes the bitmap as a single-page PDF whose page size in points equals its pixel size, so a
     * 1200x1600 bitmap gives a 1200x1600 page. The page is painted white first, so transparent
     * areas come out white, then the bitmap is drawn at the top-left corner. Runs on the SaveTask
     * background thread; an IOException sets saveFailed, which SaveTask turns into a toast.
     */
    private void writePdf(final Bitmap bitmap) {
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ffffff"));
        canvas.drawPaint(paint);
        canvas.drawBitmap(bitmap, 0, 0, null);
        document.finishPage(page);
        try {
            String root = String.valueOf(Environment.getExternalStorageDirectory());
            // Same hidden folder as the other save methods; mkdirs also creates DocsScanner when
            // it is absent.
            File myDir = new File(root + "/DocsScanner/.CamDocs");
            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            // Named by the instance's timestamp, so it pairs with the IMG_PDF_ JPEG that
            // saveImageForPdf writes next.
            FileOutputStream out = new FileOutputStream(new File(myDir + File.separator + timestamp + ".pdf").getAbsolutePath());
            document.writeTo(out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
            saveFailed = true;
        }
        // Reached after the write attempt whether it succeeded or failed.
        document.close();
    }


    /**
     * Writes the PDF's JPEG companion at quality 100 and asks the media scanner to index it. It is
     * named IMG_PDF_ plus the same timestamp as the PDF. Called by saveDocument right after
     * writePdf; an IOException sets saveFailed.
     */
    private void saveImageForPdf(final Bitmap bmp) {
        try {
            String root = String.valueOf(Environment.getExternalStorageDirectory());
            File myDir = new File(root + "/DocsScanner/.CamDocs");
            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            File file = new File(myDir + File.separator + "IMG_PDF_" + timestamp + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // On KitKat and later the scan request targets the public Pictures folder. Older
            // releases get a media-mounted broadcast for the external storage root instead. Either
            // way, the broadcast after this branch scans the file itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                String path = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                Uri contentUri = Uri.fromFile(new File(path));
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } else {
                String rootx = String.valueOf(Environment.getExternalStorageDirectory());
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + rootx)));
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            this.sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "" + e.getMessage());
            saveFailed = true;
        }
    }


    /**
     * Same steps as saveImageForPdf, but the name is IMG_ plus the current time in milliseconds,
     * so each image save makes a new file instead of replacing one. A failure sets saveFailed for
     * SaveTask.
     */
    private void saveImage(final Bitmap bmp) {
        try {
            String root = String.valueOf(Environment.getExternalStorageDirectory());
            File myDir = new File(root + "/DocsScanner/.CamDocs");
            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            File file = new File(myDir + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                String path = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                Uri contentUri = Uri.fromFile(new File(path));
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } else {
                String rootx = String.valueOf(Environment.getExternalStorageDirectory());
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + rootx)));
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            this.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "" + e.getMessage());
            saveFailed = true;
        }
    }

    /**
     * Shows a bottom sheet with an image choice and a PDF choice. Each choice dismisses the sheet,
     * sets the two flags for its format and starts SaveTask, going through the interstitial first
     * when one is loaded. Closing the sheet any other way leaves both flags false, so a later
     * saveDocument writes nothing.
     */
    private void showSaveDialog() {
        // Only the flags each choice sets just before starting SaveTask decide the format.
        saveAsImage = true;

        final View sheetView = getLayoutInflater().inflate(R.layout.bottomsheet_savetype, null);
        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        final LinearLayout imageOption = sheetView.findViewById(R.id.image);
        final LinearLayout pdfOption = sheetView.findViewById(R.id.pdf);

        imageOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.setOnDismissListener(null);
                sheet.dismiss();
                // When an interstitial is ready, a non-cancelable AdController is shown for
                // AdConfig.adDelayMillis before the ad. The save only starts once the ad is dismissed.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    saveHelper = new AdController(OtherImageFeaturesActivity.this);
                    saveHelper.setCancelable(false);
                    saveHelper.show();

                    // Worked case: if adDelayMillis were 1000, the dialog shows for one second,
                    // then the runnable dismisses it and shows the ad.
                    delayHandler = new Handler();
                    adRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (saveHelper != null) {
                                saveHelper.dismiss();
                            }
                            interstitialAd.show();
                            interstitialAd.setAdListener(new InterstitialAdListener() {
                                @Override
                                public void onInterstitialDisplayed(Ad ad) {

                                }

                                @Override
                                public void onInterstitialDismissed(Ad ad) {
                                    // saveAsPdf is cleared too, so the choice does not depend on
                                    // the image-first order in saveDocument.
                                    saveAsImage = true;
                                    saveAsPdf = false;
                                    new SaveTask().execute("");
                                }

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
                            });
                        }
                    };
                    delayHandler.postDelayed(adRunnable, AdConfig.adDelayMillis);
                } else {
                    // No ad loaded: saves at once, with the same flags as the ad path.
                    saveAsImage = true;
                    saveAsPdf = false;
                    new SaveTask().execute("");
                }
            }
        });

        pdfOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.setOnDismissListener(null);
                sheet.dismiss();
                // Same ad sequence as the image choice, ending in a PDF save.
                if (interstitialAd != null && interstitialAd.isAdLoaded()) {
                    saveHelper = new AdController(OtherImageFeaturesActivity.this);
                    saveHelper.setCancelable(false);
                    saveHelper.show();

                    delayHandler = new Handler();
                    adRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (saveHelper != null) {
                                saveHelper.dismiss();
                            }
                            interstitialAd.show();
                            interstitialAd.setAdListener(new InterstitialAdListener() {
                                @Override
                                public void onInterstitialDisplayed(Ad ad) {

                                }

                                @Override
                                public void onInterstitialDismissed(Ad ad) {
                                    // A PDF save writes both the PDF and its IMG_PDF_ JPEG
                                    // companion.
                                    saveAsPdf = true;
                                    saveAsImage = false;
                                    new SaveTask().execute("");
                                }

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
                            });
                        }
                    };
                    delayHandler.postDelayed(adRunnable, AdConfig.adDelayMillis);
                } else {
                    saveAsPdf = true;
                    saveAsImage = false;
                    new SaveTask().execute("");
                }

            }
        });

        // The separate buttons reuse the option rows' handlers through performClick, so both
        // routes behave the same.
        sheetView.findViewById(R.id.imageButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageOption.performClick();
            }
        });
        sheetView.findViewById(R.id.pdfButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pdfOption.performClick();
            }
        });
        // Closing the sheet clears both choices. The listener runs after dismiss() has returned, so
        // each option removes it before dismissing and then sets its own flags.
        sheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                saveAsImage = false;
                saveAsPdf = false;
            }
        });
        sheet.setContentView(sheetView);
        sheet.show();
    }

    /**
     * Rebuilds resultBitmap from ScanActivity.scannedBitmap using the filter chosen by
     * ScanActivity.scanFlag, and displays it. The filter works on a mutable RGB_565 copy, not on
     * the shared bitmap itself. Trace: scanFlag 3 maps through FilterType.fromCode to HDR, which
     * calls PhotoProcessing.filterPhoto with index 11, the same index thumbnail position 3 was
     * built with. Any exception is only logged.
     */
    public void applyFilter() {
        try {
            FilterType filterType = FilterType.fromCode(ScanActivity.scanFlag);
            progressBar.setVisibility(View.VISIBLE);
            // Blocks touches on the window while the filter runs on the main thread, so a second
            // pick cannot start mid-run. The flag is cleared after the switch.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            Bitmap importImage = ScanActivity.scannedBitmap;
            // RGB_565 drops alpha and uses 16 bits per pixel, half the memory of ARGB_8888.
            Bitmap photo = Bitmap.createBitmap(importImage.copy(Bitmap.Config.RGB_565, true));

            switch (filterType) {
                // Original keeps the unfiltered copy.
                case Original:
                    resultBitmap = photo;
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case Instafix:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 1);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case Ansel:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 2);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case Testino:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 3);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case XPro:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 4);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case Retro:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 5);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case BlackWhite:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 6);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case Sepia:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 7);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case Cyano:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 8);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case Georgia:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 9);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case Sahara:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 10);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
                case HDR:
                    resultBitmap = PhotoProcessing.filterPhoto(photo, 11);
                    Glide.with(context).load(resultBitmap).into(imageView);
                    break;
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Menu save path on Lollipop and later: always PDF, with no bottom sheet and no ad.
     */
    public void saveDocumentPdf() {
        // The shown result, as the save sheet's PDF choice writes it.
        applyFilter();
        saveAsPdf = true;
        saveAsImage = false;
        new SaveTask().execute("");
    }

    /**
     * Runs on SaveTask's background thread. The image takes priority, so with both flags true only
     * the JPEG is written. The flag used is cleared afterwards, so a second call writes nothing
     * until a flag is set again.
     */
    public void saveDocument() {
        if (saveAsImage) {
            saveImage(resultBitmap);
            saveAsImage = false;
        } else if (saveAsPdf) {
            // The PDF comes first, then its JPEG companion; each one sets saveFailed on its own
            // failure.
            writePdf(resultBitmap);
            saveImageForPdf(resultBitmap);
            saveAsPdf = false;
        }
    }

    /**
     * Synchronous save on the calling thread, used by the menu save before Lollipop. Uses the same
     * folder and naming as saveImage, plus a toast with the full path on success. An IOException
     * is only printed: no toast, and saveFailed is not set.
     */
    public void saveImageWithToast(Bitmap bitmap) {
        try {
            String root = String.valueOf(Environment.getExternalStorageDirectory());
            File myDir = new File(root + "/DocsScanner/.CamDocs");
            if (!myDir.exists()) {
                myDir.mkdirs();
            }

            File file = new File(myDir + File.separator + "IMG_" + System.currentTimeMillis()+ ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                String path = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                Uri contentUri = Uri.fromFile(new File(path));
                mediaScanIntent.setData(contentUri);
                this.sendBroadcast(mediaScanIntent);
            } else {
                String rootx = String.valueOf(Environment.getExternalStorageDirectory());
                this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + rootx)));
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            this.sendBroadcast(intent);
            Toast.makeText(this, "image stored to: " + file.getAbsoluteFile().toString(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by FilterAdapter when a filter is picked. applyFilter reads the choice from scanFlag
     * itself.
     */
    @Override
    public void onFilterSelected() {
        applyFilter();
    }

    @Override
    public void onBackPressed() {
        // Resets the shared filter code to 0, Original, so a later applyFilter starts unfiltered
        // unless scanFlag is set again.
        ScanActivity.scanFlag = 0;
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cropDone) {
            // applyFilter then replaces this with the filtered copy, and the sheet saves that
            // copy.
            resultBitmap = ScanActivity.scannedBitmap;
            applyFilter();
            showSaveDialog();
        } else if (v.getId() == R.id.cropBack) {
            ScanActivity.scanFlag = 0;
            finish();
        } else if (v.getId() == R.id.flip) {
            // Flip and rotate change the shared scanned bitmap itself, so the change carries into
            // later filters and saves, and the filter is reapplied to it. Thumbnails already built
            // are not redrawn.
            ScanActivity.scannedBitmap = PhotoProcessing.flipHorizontally(ScanActivity.scannedBitmap);
            applyFilter();
        } else if (v.getId() == R.id.rotate) {
            Bitmap b = Bitmap.createBitmap(ScanActivity.scannedBitmap.copy(Bitmap.Config.RGB_565, true));
            // Each press turns the page by 90 degrees, so four presses restore the first
            // orientation.
            ScanActivity.scannedBitmap = PhotoProcessing.rotate(b, 90);
            applyFilter();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otherimagefeatures);

        interstitialAd = new InterstitialAd(this, getResources().getString(R.string.fbinterstial));
        interstitialAd.loadAd();
        // A save choice replaces this empty listener when it shows the ad.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

            }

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
        });

        try {
            context = this;
            imageView = findViewById(R.id.iv_croped);
            parentLayout = findViewById(R.id.parent);
            // Created in code rather than in the layout: 100x100 pixels, centred in the parent,
            // hidden until applyFilter shows it.
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            parentLayout.addView(progressBar, params);
            progressBar.setVisibility(View.GONE);

            findViewById(R.id.cropDone).setOnClickListener(this);
            findViewById(R.id.cropBack).setOnClickListener(this);
            findViewById(R.id.flip).setOnClickListener(this);
            findViewById(R.id.rotate).setOnClickListener(this);


            recyclerView = findViewById(R.id.horizontalRecycleview);

            filterItems = new ArrayList<>();
            // Loops over ICONS.length, so TITLES must have at least as many entries.
            for (int i = 0; i < ToolCatalog.ICONS.length; i++) {
                filterItems.add(new ToolItem(ToolCatalog.TITLES[i], ToolCatalog.ICONS[i]));
            }


            thumbnails = new ArrayList<>();
            if (ScanActivity.scannedBitmap != null) {

                // filters[i] is the PhotoProcessing index that FilterType code i uses in
                // applyFilter, so thumbnail i previews the filter that scanFlag i applies. For
                // example, position 1 is Ansel at index 2, and position 3 is HDR at index 11.
                int[] filters = {0, 2, 6, 11, 1, 3, 4, 5, 7, 8, 9, 10};
                for (int i = 0; i < filters.length; i++) {
                    try {
                        // One task per filter; each appends its thumbnail in onPostExecute.
                        new ThumbnailFilterTask().execute(filters[i]);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }
                // The adapter gets the same thumbnails list the tasks are still appending to, not
                // a finished copy; each task tells it of its thumbnail.
                adapter = new FilterAdapter(this, filterItems, thumbnails);

                recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                recyclerView.setAdapter(adapter);


                Glide.with(context).load(ScanActivity.scannedBitmap).into(imageView);
            } else {
                Toast.makeText(this, "Try again", Toast.LENGTH_SHORT).show();

                Intent originalIntent = new Intent(this, ScanActivity.class);
                // On arm64-v8a devices the retry goes to PicturePreviewActivity instead of
                // ScanActivity.
                if (Build.CPU_ABI.equalsIgnoreCase("arm64-v8a")) {
                    originalIntent = new Intent(this, PicturePreviewActivity.class);
                }
                // Starts a new task and clears the old one, so this screen is not left behind on
                // back.
                originalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(originalIntent);
                finish();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the save action that onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.menu_done, menu);
        return true;
    }


    @Override
    protected void onDestroy() {
        // Removes a pending ad step so it cannot show the ad or start a save after the activity is
        // gone, then closes the delay dialog.
        super.onDestroy();
        if (delayHandler != null && adRunnable != null) {
            delayHandler.removeCallbacks(adRunnable);
        }
        if (saveHelper != null) {
            saveHelper.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                saveDocumentPdf();
            } else {
                saveImageWithToast(resultBitmap);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same cancellation as onDestroy, so pausing during the ad delay also drops the pending
        // ad and save.
        if (delayHandler != null && adRunnable != null) {
            delayHandler.removeCallbacks(adRunnable);
        }
        if (saveHelper != null) {
            saveHelper.dismiss();
        }
    }

    /**
     * Maps ScanActivity.scanFlag codes to filters. The code is the position in the filter strip,
     * not the PhotoProcessing index, which applyFilter picks per case.
     */
    public enum FilterType {
        Original(0), Ansel(1), BlackWhite(2), HDR(3), Instafix(4), Testino(5), XPro(6), Retro(7), Sepia(8), Cyano(9), Georgia(10), Sahara(11);

        /**
         * Filled once by the static block. fromCode returns null for any code outside 0 to 11.
         */
        private static Map<Integer, FilterType> codeMap = new HashMap<>();

        static {
            for (FilterType filterType : values()) {
                codeMap.put(filterType.code, filterType);
            }
        }

        private int code;

        FilterType(int i) {
            this.code = i;
        }

        public static FilterType fromCode(int i) {
            return codeMap.get(i);
        }
    }

    /**
     * Builds one filtered thumbnail of the scanned bitmap off the main thread. The PhotoProcessing
     * index comes from the value passed to execute.
     */
    private final class ThumbnailFilterTask extends AsyncTask<Integer, Void, Bitmap> {
        private Bitmap filteredBitmap;
        private Bitmap mBitmap;

        private ThumbnailFilterTask() {
        }

        @Override
        public Bitmap doInBackground(Integer... params) {
            int filterIndex = params[0];

            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();

            }
            // Scaled to exactly 200 by 200, ignoring aspect ratio, and copied to mutable RGB_565
            // before filtering, so the shared scanned bitmap is only read.
            mBitmap = Bitmap.createBitmap(Bitmap.createScaledBitmap(ScanActivity.scannedBitmap, 200, 200, true).copy(Bitmap.Config.RGB_565, true));
            filteredBitmap = PhotoProcessing.filterPhoto(mBitmap, filterIndex);

            return filteredBitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // On the main thread, where the adapter reads the list.
            thumbnails.add(result);
            // Notifies the last index, the slot this thumbnail just filled.
            adapter.notifyItemChanged(thumbnails.size() - 1);
        }
    }


    /**
     * Wraps saveDocument. The flag reset and dialog run on the main thread and the writing runs in
     * the background. Afterwards it shows either a failure toast or the saved-documents list.
     */
    private class SaveTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        @Override
        public String doInBackground(String... strings) {
            saveDocument();
            return "";
        }

        @Override
        public void onPostExecute(String result) {
            progressDialog.dismiss();
            if (saveFailed) {
                Toast.makeText(OtherImageFeaturesActivity.this, "Save failed", Toast.LENGTH_SHORT).show();
                return;
            }

            // On success opens SavedDocumentsActivity, and finishAffinity finishes this activity
            // and those below it in the task.
            Intent intent = new Intent(OtherImageFeaturesActivity.this, SavedDocumentsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
            Toast.makeText(OtherImageFeaturesActivity.this, "Saved Successfully", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPreExecute() {
            // Cleared before the background write, so only a failure of this save is reported.
            saveFailed = false;
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Saving...");
            // Not cancelable, so the user waits until the write ends.
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

    }
}
