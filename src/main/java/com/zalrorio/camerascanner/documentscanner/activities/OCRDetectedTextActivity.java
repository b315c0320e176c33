/*
 * Runs OCR on the image prepared by EnhancedPortionActivity and lets the user review, edit, copy,
 * share and save the recognized text. onCreate shows a loading dialog, starts a background task
 * that calls runTesseract, and schedules a timeout. The task's completion, the timeout and a local
 * broadcast all end by closing that dialog, and its dismiss listener puts extractedText into the
 * editor and hides the action buttons when nothing was found. Edit mode is tracked by editMode and
 * mirrored by swapping the share and OK toolbar items. Saving writes a text file and an image of
 * the editor, sometimes after an interstitial ad.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.core.app.ActivityCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.clans.fab.FloatingActionMenu;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.zalrorio.camerascanner.documentscanner.AdManager;
import com.zalrorio.camerascanner.documentscanner.AppPreferences;
import com.zalrorio.camerascanner.documentscanner.LoadingDialog;
import com.zalrorio.camerascanner.documentscanner.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

public class OCRDetectedTextActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener {
    /**
     * Preference key that onCreate reads for the OCR time limit in milliseconds; a stored 0 falls
     * back to 45000.
     */
    public static String ocrTimeKey = "OCR_TIME";
    public static String logTag = "ExtractedTextActivity";
    /**
     * Data path passed to TessBaseAPI.init in runTesseract, on external storage; it is evaluated
     * once, when the class loads.
     */
    public static final String dataDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DocsScanner/.data/";
    /**
     * These four fields are set by SaveClickListener when an ad is pending; onPause and onDestroy
     * read them to cancel the delayed ad step and close the waiting dialog.
     */
    Handler adHandler;
    Runnable adRunnable;
    AdManager.AdController adController;
    /**
     * Loaded in onCreate; SaveClickListener takes the ad path only once isAdLoaded reports true.
     */
    InterstitialAd interstitialAd;
    
    public ProgressDialog progressDialog;
    /**
     * OCR result shared between the background task and the UI callbacks. onCreate resets it to
     * empty before the task starts, so an empty value means nothing has been recognized so far.
     */
    public String extractedText;
    public RelativeLayout fabContainer;
    public EditText resultText;
    /**
     * True while the user is editing; onCreateOptionsMenu uses it to decide which toolbar item is
     * visible.
     */
    private Boolean editMode = false;
    private MenuItem shareMenuItem, okMenuItem;
    private Toolbar toolbar;
    private File savedTextFile;
    /**
     * Fixed when the activity is constructed, so every save made by one activity instance reuses
     * the same text and image file names and overwrites the earlier files.
     */
    private String timestamp = String.valueOf(System.currentTimeMillis());
    private TessBaseAPI tessApi;
    /**
     * Created once per activity in the constructor; an AsyncTask can be executed only once, and
     * onCreate does that.
     */
    private AsyncTask<Void, Void, Void> extractionTask;
    private FloatingActionMenu fabMenu;
    
    private Context appContext;
    private Handler timeoutHandler;
    private AppPreferences prefsManager;
    /**
     * Registered in onCreate for the local action CLOSE_OCR_DIALOG and unregistered in onDestroy;
     * any broadcast carrying a non-null CLOSE_DIALOG extra stops the extraction.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getStringExtra("CLOSE_DIALOG");
                if (action != null) {
                    Log.d("receiver", "Got message: " + action);
                    resetExtraction();
                }
            }
        }
    };

    public OCRDetectedTextActivity() {
        extractionTask = new TextExtractionTask();
    }
    /**
     * Stops the OCR task and closes the loading dialog, showing whatever text exists so far.
     * cancel(true) makes AsyncTask skip onPostExecute. Cancelling the dialog also dismisses it,
     * which runs onLoadingDismissed through the listener attached in onCreate.
     */
    public void resetExtraction() {
        extractionTask.cancel(true);
        progressDialog.cancel();
        resultText.setText(extractedText);
        // isCancelled is true after the cancel call above, so in effect this hides the action
        // buttons whenever no text was recognized.
        if(extractedText.equals("") && extractionTask.isCancelled()){
            fabContainer.setVisibility(View.GONE);
        }

        progressDialog.hide();
        progressDialog.dismiss();


    }

    /**
     * Runs from timeoutHandler once the configured time has passed. Only when nothing has been
     * recognized yet does it abort the task and warn the user; a task that has already produced
     * text is left alone.
     */
    public void onExtractionTimeout() {
        if (extractedText.equals("") || extractedText.isEmpty()) {
            resetExtraction();
                Toast.makeText(appContext,"Your selected time is less to extract text completely, Please increase it, in settings! ", Toast.LENGTH_LONG).show();
                Toast.makeText(appContext, "Your selected time is less to extract text completely, Please increase it, in settings! ", Toast.LENGTH_LONG).show();
                Toast.makeText(appContext, "Your selected time is less to extract text completely, Please increase it, in settings! ", Toast.LENGTH_LONG).show();
                Toast.makeText(appContext, "Your selected time is less to extract text completely, Please increase it, in settings! ", Toast.LENGTH_LONG).show();
                Toast.makeText(appContext,"Your selected time is less to extract text completely, Please increase it, in settings! ", Toast.LENGTH_LONG).show();
       
        }


    }

    /**
     * Dismiss listener of the loading dialog, reached after onPostExecute, resetExtraction or any
     * other dismissal. A task that is still running is cancelled so its result cannot arrive after
     * the dialog is gone, and then the editor gets the current text.
     */
    public void onLoadingDismissed(DialogInterface di) {
        if (extractionTask.getStatus() == AsyncTask.Status.RUNNING) {
            extractionTask.cancel(true);
        }
        resultText.setText(extractedText);

        // Empty text once the dialog is closed means OCR produced nothing, so the user is warned
        // and the buttons that act on the text are hidden.
        if(extractedText.equals("") &&  !progressDialog.isShowing()){

            Toast.makeText(appContext,"Text cannot be scanned try on different image.", Toast.LENGTH_LONG).show();
            fabContainer.setVisibility(View.GONE);
        }
        progressDialog.hide();
    }

    /**
     * Runs on TextExtractionTask's background thread, not the UI thread. It reads the static
     * language label and bitmap from EnhancedPortionActivity, recognizes the text and stores it in
     * extractedText. Exceptions propagate to doInBackground, which logs them and leaves
     * extractedText as it was.
     */
    public void runTesseract() {
        // Map the selected language label to its Tesseract language code
        String lang = EnhancedPortionActivity.selectedLanguage.equals("English") ? "eng" :
                EnhancedPortionActivity.selectedLanguage.equals("Spanish(Español)") ? "spa" :
                        EnhancedPortionActivity.selectedLanguage.equals("Portuguese(Português)") ? "por" :
                                EnhancedPortionActivity.selectedLanguage.equals("Japanese(日本人)") ? "jpn" :
                                        EnhancedPortionActivity.selectedLanguage.equals("Italian(italiana)") ? "ita" :
                                                EnhancedPortionActivity.selectedLanguage.equals("French(Français)") ? "fra" :
                                                        EnhancedPortionActivity.selectedLanguage.equals("Turkish(Türk)") ? "tur" :
                                                                EnhancedPortionActivity.selectedLanguage.equals("Dutch(Nederlands)") ? "nld" :
                                                                        EnhancedPortionActivity.selectedLanguage.equals("Afrikaans") ? "afr" :
                                                                                EnhancedPortionActivity.selectedLanguage.equals("Bengali( বাঙালি )") ? "ben" :
                                                                                        EnhancedPortionActivity.selectedLanguage.equals("Chinese(简体中文)") ? "chi_sim" :
                                                                                                EnhancedPortionActivity.selectedLanguage.equals("Chinese(中國傳統的)") ? "chi_tra" :
                                                                                                        EnhancedPortionActivity.selectedLanguage.equals("Danish(Dansk)") ? "dan" :
                                                                                                                EnhancedPortionActivity.selectedLanguage.equals("German(Deutsche)") ? "deu" :
                                                                                                                        EnhancedPortionActivity.selectedLanguage.equals("German(Fraktur)") ? "frk" :
                                                                                                                                EnhancedPortionActivity.selectedLanguage.equals("Greek(Modern)") ? "ell" :
                                                                                                                                        EnhancedPortionActivity.selectedLanguage.equals("Greek(Ελληνικά)") ? "grc" :
                                                                                                                                                EnhancedPortionActivity.selectedLanguage.equals("Hindi(हिंदी)") ? "hin" :
                                                                                                                                                        EnhancedPortionActivity.selectedLanguage.equals("Indonesian") ? "ind" :
                                                                                                                                                                EnhancedPortionActivity.selectedLanguage.equals("Korean(한국어)") ? "kor" :
                                                                                                                                                                        EnhancedPortionActivity.selectedLanguage.equals("Malay(Melayu)") ? "msa" :
                                                                                                                                                                                EnhancedPortionActivity.selectedLanguage.equals("Norwegian(norsk)") ? "nor" :
                                                                                                                                                                                        EnhancedPortionActivity.selectedLanguage.equals("Persian(فارسی) ") ? "fas" :
                                                                                                                                                                                                EnhancedPortionActivity.selectedLanguage.equals("Romanian(Română)") ? "ron" :
                                                                                                                                                                                                        EnhancedPortionActivity.selectedLanguage.equals("Russian(русский)") ? "rus" :
                                                                                                                                                                                                                EnhancedPortionActivity.selectedLanguage.equals("Swedish(svenska)") ? "swe" :
                                                                                                                                                                                                                        EnhancedPortionActivity.selectedLanguage.equals("Thai(ไทย)") ? "tha" :
                                                                                                                                                                                                                                EnhancedPortionActivity.selectedLanguage.equals("Vietnamese(Tiếng Việt)") ? "vie" : "";


        // A label with no match above yields an empty language code, which is passed to init
        // unchanged. A fresh engine is built for each run, and end() releases it once the text has
        // been read.
        tessApi = new TessBaseAPI();
        tessApi.init(dataDirectory, lang, 0);
        tessApi.setImage( EnhancedPortionActivity.processedBitmap);
        // getUTF8Text performs the recognition on the image set just above and returns the text.
        extractedText = tessApi.getUTF8Text();
        tessApi.end();
    }

    /**
     * Calls runTesseract off the UI thread and, on normal completion, cancels the loading dialog,
     * which leads to onLoadingDismissed.
     */
    private class TextExtractionTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            // Any failure is logged and swallowed, so the task still completes and the dialog
            // still closes.
            try {
                runTesseract();
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }

            return null;
        }

        @Override
        public void onPostExecute(Void theResult) {
            super.onPostExecute(theResult);
            // Not reached when the task was cancelled, because AsyncTask calls onCancelled
            // instead.
            progressDialog.cancel();
            resultText.setText(extractedText);

        }
    }
    /**
     * Saves the current editor contents, including user edits, as <timestamp>.txt and an image of
     * the editor as IMG_TXT_<timestamp>.jpg, both in DocsScanner/.CamDocs on external storage,
     * then opens SavedDocumentsActivity. It is called directly by SaveClickListener or, after the
     * interstitial closes, by AdDismissListener. The view argument is not used.
     */
    public void saveDocument(View view) {

        try {
            String storageRoot = String.valueOf(Environment.getExternalStorageDirectory());
            File mediaStorageDir = new File(storageRoot + "/DocsScanner/.CamDocs");
            // mkdirs also creates missing parent folders. Its result is not checked, so a failure
            // shows up as an IOException from the FileWriter.
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            // Assigned before writing; a write that throws ends the save with its own toast.
            savedTextFile = new File(mediaStorageDir + File.separator
                    + timestamp + ".txt");
            FileWriter writer = new FileWriter(savedTextFile);
            writer.append("" + resultText.getText());
            writer.flush();
            writer.close();

        } catch (IOException e) {
            // Returning here skips the image and the navigation, so the user stays on this screen
            // with the text intact.
            Toast.makeText(appContext, "Save failed", Toast.LENGTH_SHORT).show();
            try {
                Log.e(logTag, e.getMessage());
            } catch (Exception ex) {
                Log.e(logTag, ex.getMessage());
                return;
            }
            return;
        }

        // Uses the drawing cache enabled in onCreate, meaning the editor as currently rendered
        // rather than the full text.
        Bitmap b = resultText.getDrawingCache();
        FileOutputStream fos;
        try {
            String storageRoot = String.valueOf(Environment.getExternalStorageDirectory());
            File imageStorageDir = new File(storageRoot + "/DocsScanner/.CamDocs");
            if (!imageStorageDir.exists()) {
                imageStorageDir.mkdirs();
            }
            File imageFile = new File(imageStorageDir + File.separator
                    + "IMG_TXT_" + timestamp + ".jpg");
            fos = new FileOutputStream(imageFile);
            // 100 is the highest JPEG quality setting.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            Intent intent = new Intent(OCRDetectedTextActivity.this, SavedDocumentsActivity.class);
            // CLEAR_TOP with NEW_TASK, together with finishAffinity, closes this screen and the
            // activities beneath it in the task, so Back from the saved list does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finishAffinity();
        } catch (Exception e) {
            // Failures with the image or the navigation are only logged; the toast below still
            // appears because the text file was already written.
            e.printStackTrace();
            Log.e(logTag, "" + e.getMessage());
        }

        // Names only the text file, whatever happened with the image.
        Toast.makeText(appContext, savedTextFile.getName() + " saved in documents folder.", Toast.LENGTH_LONG).show();


    }

    @Override
    public void onBackPressed() {
        // okMenuItem is visible only in edit mode. In that case Back first leaves edit mode and
        // restores the share item and buttons, and a second Back closes the screen.
        if (okMenuItem.isVisible()) {
            try {
                editMode = false;
                shareMenuItem.setVisible(true);
                okMenuItem.setVisible(false);
                ActivityCompat.invalidateOptionsMenu(this);
                fabContainer.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                Objects.requireNonNull(imm).hideSoftInputFromWindow(resultText.getWindowToken(), 0);
                resultText.clearFocus();
            } catch (Exception e) {
                Log.e(logTag, e.getMessage());
            }


        } else {
            super.onBackPressed();
            finish();
        }
    }


    /**
     * Builds the UI, starts OCR and wires every control. Everything from finding views to
     * attaching listeners sits in one try block, so an exception there is logged and the rest of
     * that setup is skipped, while the ad setup after the block still runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ocrdetectedtextactivity);


        try {
            this.appContext = this;
            fabContainer = findViewById(R.id.fabMenuContainer);
            fabMenu = findViewById(R.id.fab_menu);
            

          
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setOnMenuItemClickListener(this);
            toolbar.setTitle(R.string.ext_txt);
            ViewCompat.setElevation(toolbar, 10);


            resultText = findViewById(R.id.textExtracted);
            // This cache is what saveDocument compresses into the JPEG image.
            resultText.setDrawingCacheEnabled(true);
            resultText.buildDrawingCache();
            resultText.setVerticalScrollBarEnabled(true);


            prefsManager = new AppPreferences(appContext);

          
            // setCancelable(false) and setCanceledOnTouchOutside(false) block Back and outside
            // taps, so the dialog closes only from code: task completion, the timeout, the
            // broadcast, or onDestroy through resetExtraction.
            progressDialog = new LoadingDialog(this, true);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            progressDialog.setMessage(appContext.getResources().getString(R.string.extracting_text_pleas));
            // Must be set before the task starts, because every callback calls equals on
            // extractedText and would throw on null.
            extractedText = "";

            // The dismiss listener is attached further down, before any UI-thread callback of the
            // task can run, because onCreate itself occupies the UI thread until it returns.
            extractionTask.execute();

            LocalBroadcastManager.getInstance(appContext).registerReceiver(closeReceiver, new IntentFilter("CLOSE_OCR_DIALOG"));
            // Value in milliseconds; for example, a stored 30000 lets OCR run 30 seconds before
            // onExtractionTimeout checks for text.
            int ocrTime = prefsManager.getInt(ocrTimeKey);

            // Fall back to 45 seconds when no OCR time limit is stored
            if (ocrTime == 0) {
                ocrTime = 45000;
            }
            timeoutHandler = new Handler();
            // Removed in onDestroy so the timeout cannot fire on a destroyed screen.
            timeoutHandler.postDelayed(this::onExtractionTimeout , ocrTime);

            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onLoadingDismissed(dialog);

                }
            });
            // The editor stays unfocusable until edit mode, so taps neither place a cursor nor
            // open the keyboard.
            resultText.setFocusable(false);
            resultText.clearFocus();

            // Converts 100 dp to pixels, rounded to the nearest pixel: at density 2.625, 262.5 +
            // 0.5 gives 263 px.
            int MM100DP = (int) ((100 * appContext.getResources().getDisplayMetrics().density) + 0.5);

            // Collapsed size of the button container; it grows to fill the parent only while the
            // menu is open.
            fabContainer.getLayoutParams().height = MM100DP;
            fabContainer.getLayoutParams().width = MM100DP;
            // Toggles the menu. Opening first stretches the container over the whole parent, so
            // taps outside the menu land on the container's own click listener below. Closing
            // animates the menu and shrinks the container back to 100 dp after 200 ms.
            fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (fabMenu.isOpened()) {
                        fabMenu.close(true);
                        int MM100DP = (int) ((100 * appContext.getResources().getDisplayMetrics().density) + 0.5);
                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MM100DP, MM100DP);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {


                                fabContainer.setLayoutParams(params);
                            }
                        }, 200);

                    } else {
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                        fabContainer.setLayoutParams(params);
                        fabMenu.open(true);
                    }
                }
            });


            // Only in edit mode does a tap bring back focus and the keyboard; otherwise the text
            // stays read-only.
            resultText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editMode) {

                        resultText.setFocusable(true);
                        InputMethodManager imm = (InputMethodManager) OCRDetectedTextActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                        Objects.requireNonNull(imm).showSoftInput(resultText, 0);
                        resultText.requestFocus();
                        resultText.requestFocusFromTouch();


                    }

                }
            });

            // Enters edit mode: it swaps share for OK, hides the buttons, makes the editor
            // focusable and forces the keyboard open. The user leaves edit mode through the OK
            // item or Back.
            findViewById(R.id.fab_editable).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        editMode = true;
                        shareMenuItem.setVisible(false);
                        okMenuItem.setVisible(true);

                        ActivityCompat.invalidateOptionsMenu(OCRDetectedTextActivity.this);
                        fabMenu.close(true);
                        fabContainer.setVisibility(View.GONE);
                        resultText.setFocusable(true);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        Objects.requireNonNull(imm).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        resultText.requestFocus();
                        resultText.requestFocusFromTouch();
                    } catch (Exception e) {
                        Log.e(logTag, e.getMessage());
                    }

                }
            });


            // Copies the editor's current text, including edits, to the clipboard under the label
            // TextScanner.
            findViewById(R.id.fab_clipboard).setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {

                    try {
                        fabMenu.close(true);
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData.newPlainText("TextScanner", resultText.getText());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(OCRDetectedTextActivity.this, "Text has been copied to clipboard", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e(logTag, e.getMessage());
                        Toast.makeText(OCRDetectedTextActivity.this, "Text could'nt copied", Toast.LENGTH_LONG).show();
                    }

                }
            });

            // Saving goes through SaveClickListener, which may show an interstitial ad before
            // calling saveDocument.
            findViewById(R.id.fab_save_doc).setOnClickListener(new SaveClickListener(this));

            // Reachable only while the container fills the parent with the menu open. A tap
            // outside the menu closes it and shrinks the container the same way the menu button
            // does.
            fabContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fabMenu.close(true);
                    int MM100DP = (int) ((100 * appContext.getResources().getDisplayMetrics().density) + 0.5);
                    final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MM100DP, MM100DP);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fabContainer.setLayoutParams(params);
                        }
                    }, 200);


                }
            });

        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        // Loading starts when the screen opens, so the ad can be ready by the time the user saves.
        // These empty callbacks are replaced by an AdDismissListener when the ad is shown.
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
    }


    /**
     * Runs again after each invalidateOptionsMenu. It chooses share or OK from editMode and
     * refreshes the shareMenuItem and okMenuItem references that the edit-mode code toggles.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            getMenuInflater().inflate(R.menu.menu_ocrtextfound, menu);
            shareMenuItem = menu.findItem(R.id.action_share);
            okMenuItem = menu.findItem(R.id.action_ok);
            if (editMode) {

                shareMenuItem.setVisible(false);
                okMenuItem.setVisible(true);
            } else {
                shareMenuItem.setVisible(true);
                okMenuItem.setVisible(false);
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }

        return true;
    }

    /**
     * Tears down in order: it stops the timeout, unregisters the receiver, deletes the files
     * directly inside DocsScanner/.Temp, then stops any running extraction. An exception in these
     * steps skips the rest of them, but not the ad cleanup that follows.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            timeoutHandler.removeCallbacksAndMessages(null);
            LocalBroadcastManager.getInstance(appContext).unregisterReceiver(closeReceiver);
            String storageRoot = String.valueOf(Environment.getExternalStorageDirectory());
            File tempStorageDir = new File(storageRoot + "/DocsScanner/.Temp");

            if (tempStorageDir.exists()) {
                String[] children = tempStorageDir.list();
                for (String child : children) {
                    new File(tempStorageDir, child).delete();
                }
            }
            resetExtraction();
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        if (adHandler != null && adRunnable != null) {
            adHandler.removeCallbacks(adRunnable);
        }
        if (adController != null) {
            adController.dismiss();
        }
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {

            // Leaves edit mode with the same steps Back uses while editing, and also makes the
            // editor unfocusable again.
            case R.id.action_ok:
                try {
                    shareMenuItem.setVisible(true);
                    okMenuItem.setVisible(false);

                    ActivityCompat.invalidateOptionsMenu(this);

                    editMode = false;
                    fabContainer.setVisibility(View.VISIBLE);
                    resultText.setFocusable(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(resultText.getWindowToken(), 0);
                    resultText.clearFocus();
                } catch (Exception e) {
                    Log.e(logTag, e.getMessage());
                }
                return false;
            // Shares the editor text, including edits, through the system chooser; empty text only
            // shows a toast.
            case R.id.action_share:

                try {
                    String shareText = String.valueOf(resultText.getText());
                    if (shareText.length() > 0) {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_SUBJECT, "Extracted Text");
                        i.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(Intent.createChooser(i, getResources().getString(R.string.share_using)));
                    } else {
                        Toast.makeText(appContext, "Extracted text empty!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {

                    Log.e(logTag, e.getMessage());
                }
                return false;

            default:
                return false;

        }
    }

    /**
     * Leaving the screen during the ad delay cancels the pending AdShowRunnable and closes the
     * waiting dialog, so neither the ad nor the save it leads to happens, and the user must tap
     * save again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adHandler != null && adRunnable != null) {
            adHandler.removeCallbacks(adRunnable);
        }
        if (adController != null) {
            adController.dismiss();
        }

    }


}
