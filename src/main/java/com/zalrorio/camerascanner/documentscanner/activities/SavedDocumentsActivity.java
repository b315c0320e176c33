/*
 * Shows the saved scans as a two-column grid and acts on them. On start it asks for storage
 * permission where runtime permissions apply. It then creates the documents folder, copies bundled
 * OCR data files to external storage and builds the document list, all on background tasks. The
 * list feeds DocsAdapter and is read by the touch listener and by the share, save and delete
 * tasks, which act on items whose selected flag is set. A long press enters selection mode, which
 * swaps the camera button for a bottom bar, and back, save and delete leave it. The screen also
 * holds an OCR settings pane (language and time limit), and the camera button leads to the capture
 * screen, sometimes after an interstitial.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.github.clans.fab.FloatingActionButton;
import com.hsalf.smilerating.SmileRating;
import com.zalrorio.camerascanner.documentscanner.AdConfig;
import com.zalrorio.camerascanner.documentscanner.AdManager;
import com.zalrorio.camerascanner.documentscanner.AppPreferences;
import com.zalrorio.camerascanner.documentscanner.DocItem;
import com.zalrorio.camerascanner.documentscanner.GridSpacingDecoration;
import com.zalrorio.camerascanner.documentscanner.LoadingDialog;
import com.zalrorio.camerascanner.documentscanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class SavedDocumentsActivity extends AppCompatActivity
{
    /**
     * Computed once when the class loads; copyTrainingData writes into its tessdata subfolder.
     */
    public static final String DATA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DocsScanner/.data/";
    Group bottomBarGroup;
    /**
     * Rebuilt by LoadDocsTask with images first, then PDFs, then text files. DocsAdapter holds
     * this same list object, so changes made here only need a notify to show.
     */
    ArrayList<DocItem> docs;
    Context context;
    ProgressDialog progressDialog;
    Toolbar toolbar;
    /**
     * A single AsyncTask instance, and an AsyncTask can be executed only once. onCreate and the
     * storage permission result each start it, under opposite permission states.
     */
    AsyncTask<Void, Void, Void> copyTask = new CopyTrainingDataTask();
    FloatingActionButton startCamButton;
    DocsAdapter docsAdapter;
    RecyclerView imagesRecyclerView;
    /**
     * Filled by DeleteDocsTask in ascending order of position, then sorted descending before
     * removal.
     */
    ArrayList<Integer> selectedPositions;
    LinearLayout emptyGalleryLayout;
    /**
     * Both are needed for the camera path. The request-code-1 result checks the grants at index 0
     * and 1, in this order.
     */
    String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"};
    Uri photoUri;
    /**
     * Code 1 asks for these camera permissions, while code 2, used in onCreate, asks for storage
     * alone. Code 1 is also the request code of the image-source chooser handled in
     * onActivityResult.
     */
    int permissionRequestCode = 1;
    TextView shareText;
    AdManager.AdController loader;
    /**
     * Kept together with showAdRunnable so onPause and onDestroy can cancel a pending delayed ad
     * display.
     */
    Handler handler;
    Runnable showAdRunnable;
    /**
     * Created and loaded in onCreate. The camera flow and the image-tap flow each set their own
     * listener right after showing it.
     */
    InterstitialAd interstitialAd;
    SharedPreferences.Editor prefsEditor;
    /**
     * While true, taps toggle selection, checkboxes are shown and the bottom bar replaces the
     * camera button.
     */
    Boolean selectionMode = false;
    /**
     * Read when the code-1 permission result arrives: true goes on to the camera flow, false to
     * the image-source chooser.
     */
    Boolean launchCameraOnGrant = false;
    TextView saveText;
    TextView deleteText;
    AppPreferences prefs;
    androidx.appcompat.app.AlertDialog.Builder dialogBuilder;
    Boolean storagePermissionGranted = false;
    int selectedIndex;
    public static String PREF_OCR_LANG = "OCR_LANG";
    public static String PREF_OCR_TIME = "OCR_TIME";
    /**
     * Creation time in milliseconds. It names the camera output file, so each activity instance
     * writes its own img_<millis>.jpg.
     */
    private String sessionId = String.valueOf(System.currentTimeMillis());
    /**
     * Stays -1 until a time is tapped in the dialog, and applyOcrTime matches no branch for it.
     */
    private int selectedOcrTimeIndex = -1;
    private ViewGroup settingsContainer;
    /**
     * Package-named private preferences holding the ad alternation flag and the ratingdone flag.
     * OCR settings and the photo URI go through AppPreferences instead.
     */
    SharedPreferences sharedPreferences = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saveddocumentslist);

        sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        prefsEditor = sharedPreferences.edit();
        // Runtime permission requests exist only from API 23; older versions count the
        // install-time grant.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                // The answer arrives as case 2 in onRequestPermissionsResult, which then makes the
                // folder, copies the data and loads the list.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            } else storagePermissionGranted = true;
        } else storagePermissionGranted = true;
        try
        {
            // Assigned before initViews, because the LoadingDialog built there takes this context.
            context = this;
            prefs = new AppPreferences(this);
            initViews();
            if (storagePermissionGranted)
            {
                try
                {
                    createDocsFolder();
                    // The copy shows the shared spinner, while the list load shows a dialog of its
                    // own.
                    copyTask.execute();

                } catch (Exception e)
                {
                    Log.e("MyDocsActivity", e.getMessage());
                }
            }
            TextView tView = findViewById(R.id.ocr_lang);
            String langName = prefs.getString(PREF_OCR_LANG);
            // An empty stored name keeps the label text from the layout.
            if (!langName.equals(""))
            {
                tView.setText(langName);
            }
            TextView oTime = findViewById(R.id.scannerTime);
            int ocrTime = prefs.getInt(PREF_OCR_TIME);
            // 0 and 45000 both show the 45-second label, and a value matching no branch keeps the
            // layout's text.
            if (ocrTime == 45000 || ocrTime == 0)
            {
                oTime.setText("45 sec");
            } else if (ocrTime == 60000) oTime.setText("1 minute");
            else if (ocrTime == 90000) oTime.setText("1.5 minutes");
            else if (ocrTime == 120000) oTime.setText("2 minutes");
            else if (ocrTime == 180000) oTime.setText("3 minutes");
            else if (ocrTime == 240000) oTime.setText("4 minutes");
            // This screen finishes before the language list opens.
            findViewById(R.id.languageLl).setOnClickListener(
                view ->
                {
                    SavedDocumentsActivity.this.finish();
                    startActivity(new Intent(SavedDocumentsActivity.this, AvailableLanguagesActivity.class));
                });
            findViewById(R.id.timeLl).setOnClickListener(new OcrTimeClickListener(this, oTime));
            if (storagePermissionGranted)
            {
                new LoadDocsTask().execute("");
            }

            // Taps and long presses on grid rows reach DocItemClickListener through the
            // gesture-based touch listener defined below.
            imagesRecyclerView.addOnItemTouchListener(
                    new RecyclerItemTouchListener(context, imagesRecyclerView,
                            new DocItemClickListener(this)));

            toolbar.setNavigationOnClickListener(
                    view1 ->
                    {
                        SavedDocumentsActivity.this.selectionMode = false;
                        SavedDocumentsActivity.this.bottomBarGroup.setVisibility(View.GONE);
                        SavedDocumentsActivity.this.findViewById(R.id.imgStartCam).setVisibility(View.VISIBLE);
                        for (int i = 0; i < SavedDocumentsActivity.this.docs.size(); i++)
                        {
                            SavedDocumentsActivity.this.docs.get(i).setSelected(false);
                        }
                        SavedDocumentsActivity.this.docsAdapter.notifyDataSetChanged();
                    });

            // Doing nothing still marks the pane clickable, so clicks on it do not reach the views
            // beneath it.
            settingsContainer.setOnClickListener(SavedDocumentsActivity::ignoreClick);
            startCamButton.setOnClickListener(
                    v -> {
                        // Tells the code-1 permission result to continue into the camera flow once
                        // both permissions are granted.
                        launchCameraOnGrant = true;
                        // On API 22 and below permissions are granted at install, so no request is
                        // made.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || hasPermissions(SavedDocumentsActivity.this, permissions))
                        {
                            startCameraFlow();
                        } else {
                            ActivityCompat.requestPermissions(SavedDocumentsActivity.this, permissions, permissionRequestCode);
                        }
                    });
            // Share and save act on the current selection, and each task reports when nothing is
            // selected.
            shareText.setOnClickListener(v-> new ShareDocsTask().execute(""));
            saveText.setOnClickListener(view -> new SaveToGalleryTask().execute(""));
            // Deletion runs only after the user confirms, and No just closes the dialog.
            deleteText.setOnClickListener(
                    view -> {

                        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.CustomDialogStyle);
                        dialogBuilder.setTitle("Delete entry");
                        dialogBuilder.setMessage("Are you sure you want to delete?");
                        dialogBuilder.setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        deleteSelectedDocs();
                                    }
                                });

                        dialogBuilder.setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                });
                        dialogBuilder.setIcon(R.drawable.ic_action_cautiondel);
                        dialogBuilder.show();

                    });

            // Closes the settings pane and restores the title when the pane is showing.
            toolbar.setNavigationOnClickListener(
                    view -> {
                        if (settingsContainer.getVisibility() == View.VISIBLE)
                        {
                            settingsContainer.setVisibility(View.GONE);
                            toolbar.setTitle("My Docs");
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Loading starts at once so the ad may be ready by the first image tap or camera press;
        // callers check isAdLoaded before using it.
        interstitialAd = new InterstitialAd(SavedDocumentsActivity.this, getResources().getString(R.string.fbinterstial));
        interstitialAd.loadAd();
        // Callbacks with empty bodies; the ad flows set their own listener after calling show().
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Interstitial ad failed to load
            }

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
                // Interstitial displayed callback
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback

            }
        });
    }

    /**
     * Shares every selected file in one ACTION_SEND_MULTIPLE chooser. The content URIs are built
     * on the background thread, and the intent is started on the main thread afterwards.
     */
    private class ShareDocsTask extends AsyncTask<String, Void, String>
    {
        ArrayList<Uri> sharedUris = new ArrayList<>();

        ProgressDialog progressDialog;

        @Override
        public void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Sharing...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();

        }

        @Override
        public String doInBackground(String... params)
        {
            for (int i = 0; i < docs.size(); i++)
            {
                if (docs.get(i).isSelected())
                {
                    File file = new File(docs.get(i).getFilePath());
                    // Content URI from a FileProvider, so receivers read through a permission
                    // grant rather than a file path.
                    Uri uri = FileProvider.getUriForFile(context, "camscanner.documentscanner.pdfreader.provider", file);
                    sharedUris.add(uri);
                }
            }

            return "";
        }

        @Override
        public void onPostExecute(String result)
        {
            // sharedUris is filled in doInBackground, and zero entries means nothing was selected.
            if (sharedUris.size() > 0)
            {
                Intent shareIntent = new Intent();

                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sharedUris);
                // Lets the receiving app read the shared content URIs.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A wildcard type, since the selection may mix images, PDFs and text files.
                shareIntent.setType("*/*");
                context.startActivity(Intent.createChooser(shareIntent, "Share Your Photo"));
            } else {
                Toast.makeText(context, "Select at least one pic!", Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();

        }
    }

    /**
     * Shown after storage permission is refused. Grant opens this app's system settings page,
     * where permissions can be switched on by hand.
     */
    private void showStoragePermissionDialog()
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Allow Storage Permission");
        builder.setMessage("This app needs storage permission.");
        builder.setPositiveButton("Grant",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                        Toast.makeText(getApplicationContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Same as the storage dialog, shown when the code-1 camera permissions are refused.
     */
    private void showPermissionDialog()
    {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Allow Permissions");
        builder.setMessage("This app needs permissions to work.");
        builder.setPositiveButton("Grant",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                        Toast.makeText(getApplicationContext(), "Go to Permissions to Grant Storage", Toast.LENGTH_SHORT).show();
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Makes the .CamDocs folder that LoadDocsTask lists. It is only created when it does not exist
     * yet.
     */
    private void createDocsFolder()
    {
        String rootPath = String.valueOf(Environment.getExternalStorageDirectory());
        File imagesFolder = new File(rootPath + "/DocsScanner/.CamDocs");
        if (!imagesFolder.exists())
        {
            imagesFolder.mkdirs();
        }
    }

    /**
     * Returns false at the first permission that is not granted, otherwise true. A null context or
     * a null permission array also gives true.
     */
    private boolean hasPermissions(Context context, String... permissions)
    {
        if (context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Method-reference target for the settings pane's click listener.
     */
    static void ignoreClick(View view)
    {
    }

    /**
     * Binds the views and sets their starting state. It runs in onCreate before any listener is
     * attached, because those listeners use these fields.
     */
    private void initViews()
    {
        imagesRecyclerView = findViewById(R.id.imgsRecyclerView);
        emptyGalleryLayout = findViewById(R.id.imgEmptyGallery);

        imagesRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // A change duration of 0 drops the cross-fade on notifyItemChanged, so toggling a checkbox
        // redraws at once.
        Objects.requireNonNull(imagesRecyclerView.getItemAnimator()).setChangeDuration(0);
        // Hidden until LoadDocsTask finds at least one document.
        imagesRecyclerView.setVisibility(View.INVISIBLE);
        int spacingInPixels = 36;
        imagesRecyclerView.addItemDecoration(new GridSpacingDecoration(2, spacingInPixels, true));

        shareText = findViewById(R.id.shareTxt);
        saveText = findViewById(R.id.saveTxt);
        deleteText = findViewById(R.id.deleteTxt);

        bottomBarGroup = findViewById(R.id.groupBtmNavBar);
        startCamButton = findViewById(R.id.imgStartCam);
        toolbar = findViewById(R.id.toolbar);
        bottomBarGroup.setVisibility(View.GONE);

        setSupportActionBar(toolbar);
        settingsContainer = findViewById(R.id.settings_container);

        ActivityCompat.invalidateOptionsMenu(this);

        // Shared spinner for CopyTrainingDataTask; it is not cancelable, so the user waits for the
        // copy.
        progressDialog = new LoadingDialog(context, false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        Bundle bundle = getIntent().getExtras();

        // An intent whose SENDER extra equals LanguagesActivity opens this screen on the settings
        // pane.
        if (bundle != null)
        {
            String activityToLoad = bundle.getString("SENDER");

            if (activityToLoad != null && activityToLoad.equals("LanguagesActivity"))
            {
                toolbar.setTitle("Settings");
                settingsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The toolbar up action goes through the same staged back handling as the back key.
     */
    @Override
    public boolean onSupportNavigateUp()
    {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Runs copyTrainingData on a background thread, with the shared non-cancelable spinner shown
     * from onPreExecute to onPostExecute.
     */
    private class CopyTrainingDataTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        public Void doInBackground(Void... voids)
        {
            Log.i("CopyTask", "copying..");
            copyTrainingData();
            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (progressDialog != null)
            {
                progressDialog.cancel();
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if (progressDialog != null)
            {
                progressDialog.show();
            }
        }

    }

    /**
     * Copies each file listed under the trainneddata asset folder to DATA_DIR + "tessdata/" + its
     * name. Files already present are skipped, so later starts write only asset names not yet on
     * disk.
     */
    public void copyTrainingData()
    {
        AssetManager assetManager = getAssets();
        String[] files = null;
        try
        {
            files = assetManager.list("trainneddata");
        } catch (IOException e)
        {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        for (String filename : files)
        {
            Log.i("files", filename);
            String DIR = DATA_DIR + "tessdata/";
            File outFile = new File(DIR, filename);
            // Existence is the only check, so a changed asset whose name already exists is not
            // copied again.
            if (!outFile.exists())
            {

                try
                {
                    InputStream in = assetManager.open("trainneddata/" + filename);
                    // mkdirs does nothing when the directory exists, so it can run once for each
                    // file.
                    File dir = new File(DIR);
                    // Create directory if not exists
                    dir.mkdirs();

                    OutputStream out = new FileOutputStream(outFile);
                    copyStream(in, out);

                    in.close();
                    out.flush();
                    out.close();

                } catch (IOException e)
                {

                    Log.e("tag", "Error creating files", e);
                    // A part-copied file would be taken as whole on the next run.
                    outFile.delete();
                }
            }

        }
    }

    /**
     * With a loaded interstitial: show the loader, wait AdConfig.adDelayMillis, show the ad, and open
     * PhotoTakeActivity only once the ad is dismissed. Otherwise open it at once. In both paths
     * this activity finishes.
     */
    private void startCameraFlow()
    {
        if (interstitialAd != null && interstitialAd.isAdLoaded())
        {
            loader = new AdManager.AdController(this);
            loader.setCancelable(false);
            loader.show();
            handler = new Handler();
            // Runs on the main thread after the delay, and removes the loader before the ad covers
            // the screen.
            showAdRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    if (loader != null)
                        loader.dismiss();
                    interstitialAd.show();
                    // Only the dismissal callback acts: the capture screen opens after the ad
                    // closes, and this activity finishes.
                    interstitialAd.setAdListener(new InterstitialAdListener()
                    {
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

                            startActivity(new Intent(SavedDocumentsActivity.this, PhotoTakeActivity.class));
                            finish();
                        }
                    });

                }
            };
            handler.postDelayed(showAdRunnable, AdConfig.adDelayMillis);
        } else {
            startActivity(new Intent(SavedDocumentsActivity.this, PhotoTakeActivity.class));
            finish();
        }
    }

    /**
     * Builds a chooser whose main choice picks an image and whose extra choices are one entry per
     * camera app, each told to write to photoUri. The result comes back to onActivityResult with
     * request code 1.
     */
    private void launchImageSource()
    {
        // The output file sits in the public Pictures folder, named by sessionId.
        photoUri = Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "img_" + sessionId + ".jpg"));

        if (photoUri != null)
        {
            // Saved so onActivityResult can fall back on it when this field is null as the result
            // arrives, for example after the activity was recreated.
            prefs.putString("URI", String.valueOf(photoUri));
        }

        ArrayList<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        for (ResolveInfo res : listCam)
        {
            final String packageName = res.activityInfo.packageName;
            // A copy of the capture intent pinned to one camera activity, so each camera appears
            // as its own chooser entry.
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            if (photoUri != null)
            {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            }
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);

        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Scans the .CamDocs folder and rebuilds docs in three passes: images (without the IMG_PDF_
     * and IMG_TXT_ previews), then PDFs, then text files. Each pass appends, so the order is
     * images, PDFs, texts. Within a pass the order follows listFiles, which the File API does not
     * specify.
     */
    private class LoadDocsTask extends AsyncTask<String, Void, String>
    {
        /**
         * The task's own dialog, which shadows the activity's progressDialog field.
         */
        ProgressDialog progressDialog;

        @Override
        public void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Getting Images ...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... params)
        {
            // A new list on each run; the adapter is bound to it in onPostExecute.
            docs = new ArrayList<>();
            File extDir = Environment.getExternalStorageDirectory();

            File root = new File(extDir, "/DocsScanner/.CamDocs");

            // Without the folder the list stays empty, and onPostExecute shows the empty-gallery
            // layout.
            if (root.isDirectory())
            {
                String[] pdfextensions = new String[]{"pdf"};
                String[] textextensions = new String[]{"txt"};

                String[] extensions = new String[]{"jpg", "png", "bmp"};

                // Preview images of PDF and text documents are left out of the image list
                File[] list = root.listFiles((dir1, filename) ->
                {

                    for (String extension : extensions)
                    {
                        if (filename.endsWith("." + extension))
                        {
                            if (!filename.startsWith("IMG_PDF_") && !filename.startsWith("IMG_TXT_"))
                                return true;
                            else return false;
                        }
                    }
                    return false;
                });

                docs.clear();
                for (File image : list)
                {
                    try
                    {
                        DocItem item = new DocItem();
                        item.setFilePath(image.getAbsolutePath());
                        item.setImagePath(image.getAbsolutePath());
                        item.setPdf(false);
                        item.setText(false);
                        item.setSelected(false);
                        docs.add(item);

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Inserting at pdfIndex, which starts at the list end and grows by one per PDF,
                // works out the same as appending.
                int pdfIndex = docs.size();

                File[] listpdf = root.listFiles((dir1, filename) ->
                {

                    for (String extension : pdfextensions)
                    {
                        if (filename.endsWith("." + extension))
                        {
                            return true;
                        }
                    }
                    return false;
                });

                for (int j = 0; j < listpdf.length; j++)
                {
                    File pdf = listpdf[j];
                    try
                    {
                        File imgFolder = new File(Environment.getExternalStorageDirectory() + "/DocsScanner/.CamDocs");
                        // The preview name uses the part before the first dot, so "scan.v2.pdf"
                        // gives "IMG_PDF_scan.jpg". For a name with no dot, indexOf returns -1 and
                        // substring throws, so the catch below skips that file.
                        String picPdfName = "IMG_PDF_" + pdf.getName().substring(0, pdf.getName().indexOf(".")) + ".jpg";
                        File outPdfImg = new File(imgFolder + File.separator + picPdfName);
                        String uriPdfImgPath = "file://" + outPdfImg;
                        DocItem item = new DocItem();
                        item.setFilePath(pdf.getAbsolutePath());
                        item.setImagePath(uriPdfImgPath);
                        item.setPdf(true);
                        item.setText(false);
                        item.setSelected(false);
                        // Plain path of the same preview, which DeleteDocsTask removes along with
                        // the document.
                        item.setPreviewPath(outPdfImg.toString());
                        docs.add(pdfIndex, item);
                        pdfIndex = pdfIndex + 1;
                    } catch (Exception e)
                    {
                        Log.e("MyDocsActivity", "" + e.getMessage());
                    }
                }
                int textIndex = docs.size();

                File[] listTxt = root.listFiles((dir1, filename) ->
                {

                    for (String textextension : textextensions)
                    {
                        if (filename.endsWith("." + textextension))
                        {
                            return true;
                        }
                    }
                    return false;
                });
                for (File text : listTxt)
                {
                    try
                    {
                        File imgFolder = new File(Environment.getExternalStorageDirectory() + "/DocsScanner/.CamDocs");
                        // Same naming rule with IMG_TXT_, so "notes.txt" gives
                        // "IMG_TXT_notes.jpg".
                        String picTxtName = "IMG_TXT_" + text.getName().substring(0, text.getName().indexOf(".")) + ".jpg";
                        File outTxtImg = new File(imgFolder + File.separator + picTxtName);
                        String uriTxtImgPath = "file://" + outTxtImg;
                        DocItem item = new DocItem();
                        item.setFilePath(text.getAbsolutePath());
                        item.setImagePath(uriTxtImgPath);
                        item.setText(true);
                        item.setPdf(false);
                        item.setSelected(false);
                        item.setPreviewPath(outTxtImg.toString());

                        docs.add(textIndex, item);

                        textIndex = textIndex + 1;

                    } catch (Exception e)
                    {
                        Log.e("MyDocsActivity", "" + e.getMessage());
                    }
                }
            }
            return "";
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // An empty list keeps the grid hidden and shows the empty-gallery layout, and no
                // adapter is created in that case.
                if (docs.size() > 0)
                {
                    emptyGalleryLayout.setVisibility(View.GONE);
                    imagesRecyclerView.setVisibility(View.VISIBLE);
                    // A new adapter over the same docs object, so later edits to docs show after a
                    // notify.
                    docsAdapter = new DocsAdapter(context, docs);
                    imagesRecyclerView.setAdapter(docsAdapter);

                } else {
                    imagesRecyclerView.setVisibility(View.INVISIBLE);
                    emptyGalleryLayout.setVisibility(View.VISIBLE);
                }
                // Dismisses the dialog this task made in onPreExecute.
                progressDialog.dismiss();
            } catch (Exception e)
            {
                Log.e("MyDocsActivity", e.getMessage());
            }
        }
    }

    /**
     * Deletes the files of selected items, with their preview images, in the background. It then
     * removes those items from docs on the main thread and leaves selection mode.
     */
    private class DeleteDocsTask extends AsyncTask<String, Void, String>
    {
        ProgressDialog progressDialog;

        @Override
        public void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Deleting...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... params)
        {
            // Positions are collected in ascending order as the list is walked.
            selectedPositions = new ArrayList<>();
            for (int i = 0; i < docs.size(); i++)
            {
                if (docs.get(i).isSelected())
                {
                    selectedPositions.add(i);
                    String filePath = docs.get(i).getFilePath();
                    Log.d("MyDocsActivity", "delete file: " + filePath);
                    File file = new File(filePath);
                    if (file.exists()) file.delete();
                    // LoadDocsTask gives image items no preview path. Any exception from building
                    // or deleting the preview file is ignored, so the loop goes on to the next
                    // item.
                    try
                    {
                        File thumbFile = new File(docs.get(i).getPreviewPath());
                        if (thumbFile.exists())
                            thumbFile.delete();
                    } catch (Exception ignored) {
                    }
                }
            }

            return "";
        }

        @Override
        public void onPostExecute(String result)
        {
            // On the main thread, where the adapter reads docs. Remove from the end so earlier
            // positions stay valid
            Collections.sort(selectedPositions, Collections.reverseOrder());
            // Example: selected positions 1 and 3 are removed as 3, then 1. In ascending order,
            // removing 1 first would move the old item 3 to index 2.
            for (Integer pos : selectedPositions)
            {
                docs.remove(pos.intValue());
            }
            // A full refresh, since several positions may have gone at once.
            docsAdapter.notifyDataSetChanged();
            int itemsDeleted = selectedPositions.size();
            // With nothing deleted, selection mode stays on so the user can still pick items.
            if (selectionMode && itemsDeleted != 0)
            {
                bottomBarGroup.setVisibility(View.GONE);
                findViewById(R.id.imgStartCam).setVisibility(View.VISIBLE);
                selectionMode = false;
            }
            if (itemsDeleted == 0)
            {
                Toast.makeText(context, "select at least one pic!", Toast.LENGTH_SHORT).show();
            } else if (itemsDeleted == 1)
            {
                Toast.makeText(context, itemsDeleted + " picture deleted successfully", Toast.LENGTH_SHORT).show();
            } else if (itemsDeleted > 1)
            {
                Toast.makeText(context, itemsDeleted + " pictures deleted successfully", Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }
    }

    /**
     * Copies each selected non-PDF file into Pictures/DocsScanner under its own name and asks the
     * media scanner to index it. PDFs are skipped and reported. Only isPdf is checked, so text
     * files are copied too.
     */
    private class SaveToGalleryTask extends AsyncTask<String, Void, String>
    {
        ProgressDialog progressDialog;
        /**
         * Both flags are read in onPostExecute to choose the toasts.
         */
        Boolean pdfSkipped = false;
        Boolean imageSaved = false;

        @Override
        public void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Saving...");
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(String... params)
        {
            File imgCamFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "/DocsScanner");
            if (!imgCamFolder.exists())
            {
                imgCamFolder.mkdirs();
            }

            for (int i = 0; i < docs.size(); i++)
            {
                if (docs.get(i).isSelected())
                {
                    if (!docs.get(i).isPdf())
                    {
                        File file = new File(docs.get(i).getFilePath());
                        try
                        {
                            // A file of the same name in the destination is overwritten, since
                            // FileOutputStream truncates an existing file.
                            File destinationImgPath = new File(imgCamFolder + File.separator + file.getName());
                            FileInputStream fileInputStream = new FileInputStream(file);
                            FileOutputStream fileOutputStream = new FileOutputStream(destinationImgPath);

                            byte[] buffer = new byte[1024];
                            int length;

                            while ((length = fileInputStream.read(buffer)) > 0)
                            {
                                fileOutputStream.write(buffer, 0, length);
                            }
                            fileInputStream.close();
                            fileOutputStream.close();
                            // Set after a successful copy; one success is enough for the success
                            // toast.
                            imageSaved = true;

                            // Scanning makes the copy show up in gallery apps; the callback only
                            // logs.
                            MediaScannerConnection.scanFile(context, new String[]{destinationImgPath.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                public void onScanCompleted(String path, Uri uri) {
                                    Log.i("ExternalStorage", "Scanned " + path + ":");
                                    Log.i("ExternalStorage", "-> uri=" + uri);
                                }
                            });
                        } catch (Exception e)
                        {
                            Log.e("MyDocsActivity", e.getMessage());
                        }
                    } else pdfSkipped = true;
                }
            }
            return "";
        }

        @Override
        public void onPostExecute(String result)
        {
            if (pdfSkipped)
            {
                Toast.makeText(context, "Gallery not show PDF files!", Toast.LENGTH_SHORT).show();
            }

            // Selection mode ends and every item is unselected, whether or not anything was saved.
            if (selectionMode)
            {
                bottomBarGroup.setVisibility(View.GONE);
                findViewById(R.id.imgStartCam).setVisibility(View.VISIBLE);
                selectionMode = false;
                for (int i = 0; i < docs.size(); i++)
                {
                    docs.get(i).setSelected(false);
                }
                docsAdapter.notifyDataSetChanged();
            }
            // When no image was saved (nothing selected, only PDFs selected, or every copy
            // failed), the user is told to select one.
            if (imageSaved)
                Toast.makeText(context, "Pic saved in gallery successfully", Toast.LENGTH_SHORT).show();
            else Toast.makeText(context, "Select at least one pic", Toast.LENGTH_SHORT).show();

            progressDialog.dismiss();
        }
    }

    /**
     * Called from the delete confirmation. The try covers only starting the task, not the deletion
     * itself.
     */
    public void deleteSelectedDocs()
    {
        try
        {
            new DeleteDocsTask().execute("");
        } catch (Exception e)
        {
            Toast.makeText(context, "Error while deleting", Toast.LENGTH_SHORT).show();
            Log.e("MyDocsActivity", "" + e.getMessage());
        }
    }

    /**
     * Records the tapped index only; applyOcrTime stores it when Done is pressed.
     */
    public void setOcrTimeChoice(DialogInterface dialog, int position)
    {
        selectedOcrTimeIndex = position;
    }

    /**
     * Maps the recorded index to milliseconds and the matching label; for example, index 3 gives
     * 120000 and "2 minutes". At -1 (nothing tapped yet) both stay unchanged, and the dialog
     * closes in every case.
     */
    public void applyOcrTime(TextView oTime, DialogInterface dialog, int which)
    {
        if (selectedOcrTimeIndex == 0)
        {
            prefs.putInt(PREF_OCR_TIME, 45000);
            oTime.setText("45 sec");
        } else if (selectedOcrTimeIndex == 1)
        {
            prefs.putInt(PREF_OCR_TIME, 60000);
            oTime.setText("1 minute");
        } else if (selectedOcrTimeIndex == 2)
        {
            prefs.putInt(PREF_OCR_TIME, 90000);
            oTime.setText("1.5 minutes");
        } else if (selectedOcrTimeIndex == 3)
        {
            prefs.putInt(PREF_OCR_TIME, 120000);
            oTime.setText("2 minutes");
        } else if (selectedOcrTimeIndex == 4)
        {
            prefs.putInt(PREF_OCR_TIME, 180000);
            oTime.setText("3 minutes");
        } else if (selectedOcrTimeIndex == 5)
        {
            prefs.putInt(PREF_OCR_TIME, 240000);
            oTime.setText("4 minutes");
        }
        dialog.dismiss();
    }

    /**
     * Binds docs to grid cells: a thumbnail, a PDF or Text tag, and a checkbox shown only in
     * selection mode.
     */
    public class DocsAdapter extends RecyclerView.Adapter<DocsAdapter.DocViewHolder>
    {
        private LayoutInflater inflater;
        private ArrayList<DocItem> items;

        DocsAdapter(Context context, ArrayList<DocItem> items)
        {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public DocViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = inflater.inflate(R.layout.doc_image_itemview, parent, false);
            return new DocViewHolder(view);
        }

        @Override
        public void onBindViewHolder(DocViewHolder holder, int position)
        {
            RequestOptions requestOptions = new RequestOptions();
            // Each thumbnail is center-cropped, then given 20 px rounded corners.
            requestOptions = requestOptions.transform(new CenterCrop(), new RoundedCorners(20));

            Glide.with(SavedDocumentsActivity.this).load(items.get(position).getImagePath()).apply(requestOptions).into(holder.thumb);

            holder.checkBox.setChecked(items.get(position).isSelected());

            // Images get no tag, while PDFs and text files get a labelled badge.
            if (items.get(position).isPdf())
            {
                holder.tagText.setVisibility(View.VISIBLE);
                holder.tagText.setText("PDF");
                holder.tagText.setTextColor(Color.WHITE);
                holder.tagText.setBackground(getDrawable(R.drawable.doclist_label_drawable));
            } else if (!items.get(position).isText())
            {
                holder.tagText.setVisibility(View.GONE);
            } else {
                holder.tagText.setVisibility(View.VISIBLE);
                holder.tagText.setText("Text");
                holder.tagText.setTextColor(Color.WHITE);
                holder.tagText.setBackground(getDrawable(R.drawable.doclist_label_drawable));
            }

            // Checkbox visibility follows selectionMode at bind time, which is why entering or
            // leaving the mode calls notifyDataSetChanged.
            if (selectionMode)
            {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else
            {
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        public class DocViewHolder extends RecyclerView.ViewHolder
        {
            ImageView thumb;
            CheckBox checkBox;
            TextView tagText;

            DocViewHolder(View itemView)
            {
                super(itemView);
                thumb = itemView.findViewById(R.id.thumb);
                checkBox = itemView.findViewById(R.id.deleteCheckbox);
                tagText = itemView.findViewById(R.id.tagText);
            }
        }
    }

    /**
     * Detects taps and long presses on grid rows with a GestureDetector and reports the row's
     * adapter position to an ItemClickListener. It never intercepts, so scrolling and the row
     * views keep receiving events.
     */
    private static class RecyclerItemTouchListener implements RecyclerView.OnItemTouchListener
    {
        private GestureDetector gestureDetector;
        private ItemClickListener listener;

        public RecyclerItemTouchListener(Context context, final RecyclerView recyclerView, ItemClickListener listener)
        {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    // Returning true here makes onTouchEvent return true on the up event of a
                    // single tap, which onInterceptTouchEvent treats as a click.
                    return true;
                }
                @Override
                public void onLongPress(MotionEvent e)
                {
                    // A long press is reported straight from the detector, for the row under the
                    // press point.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null)
                    {
                        listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e)
        {
            // Every event is fed to the detector, including down and move, so it can follow the
            // whole gesture.
            View childView = rv.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && listener != null && gestureDetector.onTouchEvent(e))
            {
                listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
            }
            // false leaves the RecyclerView to handle the event stream itself.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e)
        {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
        {

        }
    }

    /**
     * Callbacks from RecyclerItemTouchListener; DocItemClickListener is the implementation used
     * here.
     */
    public interface ItemClickListener
    {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Continues the image-source flow with the chosen image URI passed as a string extra.
     */
    private void openTextSelection(String path)
    {
        Intent intent = new Intent(this, SelectionTextPortionActivity.class);
        intent.putExtra("com.ltapps.textscanner.message", path);
        startActivity(intent);
    }

    /**
     * Back unwinds one layer at a time: selection mode first, then the settings pane. After that
     * comes the rating dialog until ratingdone is stored, and the exit confirmation once it is.
     */
    @Override
    public void onBackPressed()
    {
        if (selectionMode)
        {
            bottomBarGroup.setVisibility(View.GONE);
            findViewById(R.id.imgStartCam).setVisibility(View.VISIBLE);
            selectionMode = false;

            for (int i = 0; i < docs.size(); i++)
            {
                docs.get(i).setSelected(false);
            }
            docsAdapter.notifyDataSetChanged();
        } else if (settingsContainer.getVisibility() == View.VISIBLE)
        {
            settingsContainer.setVisibility(View.GONE);
            toolbar.setTitle("My Docs");
        } else {
            // ratingdone is written only by RatingDialog.
            if (!sharedPreferences.getBoolean("ratingdone", false))
            {
                Dialog custom = new RatingDialog(SavedDocumentsActivity.this);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(custom.getWindow().getAttributes());
                // Full width and content height, applied to the dialog's window after show().
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                custom.show();
                custom.getWindow().setAttributes(lp);
                custom.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // A dim amount of 0.7 on a 0-to-1 scale darkens the screen behind the dialog.
                custom.getWindow().setDimAmount(0.7f);
                // Touches outside the dialog do not close it.
                custom.setCanceledOnTouchOutside(false);
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getResources().getString(R.string.app_name));
                alert.setIcon(R.mipmap.ic_launcher);
                alert.setMessage("Are you sure you want to exit?");
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                });
                alert.setNegativeButton("No", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        }
    }

    /**
     * Handles the image-source chooser result (request code 1) and passes the image URI to the
     * text-selection screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled chooser or capture does nothing.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == 1)
            {
                // Without returned data the result is the camera photo written to photoUri
                boolean isCamera = true;
                // A gallery pick returns a data URI, and it counts as a camera result only if its
                // action is image capture.
                if (data != null && data.getData() != null)
                {
                    final String action = data.getAction();
                    isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
                Uri uri;
                if (isCamera)
                {
                    // photoUri is null if the activity was recreated after the chooser started,
                    // and the URI saved in prefs by launchImageSource stands in for it.
                    if (photoUri == null)
                    {
                        uri = Uri.parse(prefs.getString("URI"));
                        photoUri = uri;
                    } else {
                        uri = photoUri;
                    }

                    if (uri == null)
                    {
                        return;
                    }
                } else {
                    // The content URI as returned by the picker.
                    uri = data.getData();
                    if (uri == null)
                    {
                        return;
                    }
                }
                openTextSelection(uri.toString());
            }
        }
    }

    /**
     * Rating prompt shown on back until the user answers. Yes with no face chosen only shakes the
     * prompt and vibrates. Any other answer stores ratingdone, after which back shows the exit
     * confirmation instead.
     */
    public class RatingDialog extends Dialog implements View.OnClickListener
    {

        public Activity activity;
        public Button yesButton, noButton;
        public TextView promptText;
        public SmileRating smileRating;

        public RatingDialog(Activity a)
        {
            super(a);
            this.activity = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.rating_dialog);
            yesButton = findViewById(R.id.yesbutton);
            noButton = findViewById(R.id.nobutton);
            promptText = findViewById(R.id.ratefirst);

            yesButton.setOnClickListener(this);
            noButton.setOnClickListener(this);
            smileRating = findViewById(R.id.smile_rating);
        }

        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.yesbutton:
                    // -1 means no face has been chosen.
                    int selectedSmiley = smileRating.getSelectedSmile();
                    if (selectedSmiley == -1) {
                        Animation anim = AnimationUtils.loadAnimation(SavedDocumentsActivity.this,
                                R.anim.anim_declinevibration);
                        promptText.startAnimation(anim);

                        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        // Durations in ms, starting with a wait: 0 wait, 50 on, 50 off, 50 on, 50
                        // off, 100 on. A repeat index of -1 plays the pattern once.
                        long[] pattern = {0, 50, 50, 50, 50, 100};
                        vibrator.vibrate(pattern, -1);

                        return;
                    } else if (selectedSmiley == 3 || selectedSmiley == 4)
                    {
                        // Ratings 3 and 4 open the store listing. The market URI needs a store
                        // app, so when none handles it the web listing opens instead.
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }

                // Reached by fall-through from Yes with a face chosen, or directly by No.
                // ratingdone is written with commit before the dialog closes.
                case R.id.nobutton:

                    prefsEditor.putBoolean("ratingdone", true);
                    prefsEditor.commit();
                    dismiss();

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen during the ad delay cancels the pending ad display and the navigation
        // that follows it, and closes the loader.
        if (handler != null && showAdRunnable != null) {
            handler.removeCallbacks(showAdRunnable);
        }
        if (loader != null) {
            loader.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Same clean-up as onDestroy, so going to the background during the delay also drops the
        // pending ad; the user then has to tap again.
        if (handler != null && showAdRunnable != null) {
            handler.removeCallbacks(showAdRunnable);
        }
        if (loader != null) {
            loader.dismiss();
        }
    }

    /**
     * Code 1 (storage and camera, from the camera button) goes on to the camera or image-source
     * flow when both are granted. Code 2 (storage alone, from onCreate) does the start-up work
     * that onCreate skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:


                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    if (launchCameraOnGrant)
                    {
                        startCameraFlow();
                    } else {
                        launchImageSource();
                    }
                } else {
                    // Any refusal opens the dialog that points to the app's settings page.
                    showPermissionDialog();
                }

                return;

            case 2:
                // Storage is the only permission requested with code 2, so only the first result
                // is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    storagePermissionGranted = true;
                    // The single run allowed for copyTask. It only happens when onCreate did not
                    // already start it, nor the folder and the list.
                    createDocsFolder();
                    copyTask.execute();
                    new LoadDocsTask().execute("");
                } else {
                    storagePermissionGranted = false;
                    // The list stays unloaded, and the dialog points the user to the system
                    // settings.
                    showStoragePermissionDialog();
                }
        }
    }
}
