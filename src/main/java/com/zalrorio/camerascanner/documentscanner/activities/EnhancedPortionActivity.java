/*
 * Shows the cropped image from SelectionTextPortionActivity.croppedImage as a black-and-white
 * picture, lets the user tune the threshold, picks an OCR language from the installed data files,
 * and then opens OCRDetectedTextActivity. The Leptonica image in pix is thresholded again on every
 * seek-bar change or plus/minus tap. Each result is stored in the static processedBitmap. Seek-bar
 * progress and threshold convert with progress*254/50 and threshold*50/254. The language chosen is
 * kept in the static selectedLanguage and in the OCR_LANG preference. It changes only when the
 * name is among those found by getDownloadedLanguages.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.googlecode.leptonica.android.GrayQuant;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.zalrorio.camerascanner.documentscanner.AppPreferences;
import com.zalrorio.camerascanner.documentscanner.R;
import com.zalrorio.camerascanner.documentscanner.ThresholdEstimator;

import java.io.File;
import java.util.ArrayList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class EnhancedPortionActivity extends AppCompatActivity implements View.OnClickListener
{
    static String LOG_TAG = "BrightnessActivity.activity";
    
    
    /**
     * Preference key for the display name of the chosen language, such as "English". It is not the
     * tessdata code.
     */
    public static String OCR_LANGUAGE_KEY = "OCR_LANG";
    /**
     * Static, so it keeps its value across instances in the same process. It stays null until a
     * downloaded language is confirmed, and the OK button checks for null.
     */
    public static String selectedLanguage;
    /**
     * Holds the latest binarized image. Every threshold change replaces it.
     */
    public  static Bitmap processedBitmap;

    
    /**
     * Source image for every threshold pass. It is read once in onCreate and recycled in
     * onDestroy.
     */
    Pix pix;
    ImageView croppedImageView;
    Spinner languageSpinner;
    DiscreteSeekBar seekBar;
    ImageView plusButton;
    ImageView minusButton;
    Toolbar toolbar;
    int progress;
    /**
     * Backs the spinner, so spinner positions are indexes into this list.
     */
    ArrayList<String> languages;
    /**
     * Set by onUserInteraction. It separates the user's spinner choices from selections made by
     * code.
     */
    public boolean userInteracted;
    Context context;
    public AppPreferences prefs;
    
    /**
     * Names must match the strings added in getDownloadedLanguages exactly, since entries are
     * compared with equals. For example, the Persian entry has a trailing space in both places.
     */
    private ArrayList<String> buildLanguageList()
    {
        final ArrayList<String> list = new ArrayList<>();
        list.add("Afrikaans");                  //  "afr"
        list.add("Bengali( বাঙালি )");          // 	"ben"
        list.add("Chinese(简体中文)");            // 	"chi_sim"
        list.add("Chinese(中國傳統的)");         // 	"chi_tra"
        list.add("Danish(Dansk)");              // 	"dan"
        list.add("Dutch(Nederlands)");          // 	"nld"
        list.add("English");                    // 	"eng"
        list.add("French(Français)");           //  "fra"
        list.add("German(Deutsche)");           //  "deu"
        list.add("German(Fraktur)");            // 	"frk"
        list.add("Greek(Modern)");              // 	"ell"
        list.add("Greek(Ελληνικά)");            //  "grc"
        list.add("Hindi(हिंदी)");               // 	"hin"
        list.add("Indonesian");                 // 	"ind"
        list.add("Italian(italiana)");          // 	"ita"
        list.add("Japanese(日本人)");         //	"jpn"
        list.add("Korean(한국어)");             // 	"kor"
        list.add("Malay(Melayu)");              // 	"msa"
        list.add("Norwegian(norsk)");           // 	"nor"
        list.add("Persian(فارسی) ");           // 	"fas"
        list.add("Portuguese(Português)");      //  "por"
        list.add("Romanian(Română)");           // 	"ron"
        list.add("Russian(русский)");           // 	"rus"
        list.add("Spanish(Español)");           // 	"spa"
        list.add("Swedish(svenska)");           // 	"swe"
        list.add("Thai(ไทย)");                  // 	"tha"
        list.add("Turkish(Türk)");              // 	"tur"
        list.add("Vietnamese(Tiếng Việt)");     // 	"vie"

        return list;
    }
    /**
     * Scans the tessdata folder and turns each file name's code prefix into a display name. Each
     * call reads the disk again, and onCreate, onResume and every spinner callback call it. A name
     * appears once per matching file, so two files with the same prefix give duplicates.
     */
    public ArrayList<String>  getDownloadedLanguages(){

        final ArrayList<String> downloadedLanguages = new ArrayList<>();

        File dir = new File(Environment.getExternalStorageDirectory(), "/DocsScanner/.data/tessdata/");
        if (!dir.exists())
        {
            // mkdir creates only the last folder, and its result is ignored. If the folder is
            // still missing, listFiles returns null and the list stays empty.
            dir.mkdir();
        }

        File[] files = dir.listFiles();


        // list of available languages
        if (files != null)
        {

            for (File file: files)
            {

                // A zero-length file is not counted as a language and is deleted.
                if (file.length() != 0L) {

                    String language;

                    // The code is the first three characters, or seven for names starting with
                    // "chi". For example, "chi_sim.traineddata" gives "chi_sim" and
                    // "eng.traineddata" gives "eng".
                    if (file.getName().substring(0, 3).equals("chi")) {
                        language = file.getName().substring(0, 7);
                    } else {
                        language = file.getName().substring(0, 3);
                    }

                    // A prefix not listed here adds nothing, so such a file is never offered as
                    // downloaded.
                    switch (language) {

                        case "eng":
                            downloadedLanguages.add("English");
                            break;

                        case "spa":
                            downloadedLanguages.add("Spanish(Español)");
                            break;

                        case "por":
                            downloadedLanguages.add("Portuguese(Português)");
                            break;

                        case "jpn":
                            downloadedLanguages.add("Japanese(日本人)");
                            break;
                        case "ita":
                            downloadedLanguages.add("Italian(italiana)");
                            break;
                        case "fra":
                            downloadedLanguages.add("French(Français)");
                            break;
                        case "tur":
                            downloadedLanguages.add("Turkish(Türk)");
                            break;
                        case "nld":
                            downloadedLanguages.add("Dutch(Nederlands)");
                            break;
                        case "afr":
                            downloadedLanguages.add("Afrikaans");
                            break;
                        case "ben":
                            downloadedLanguages.add("Bengali( বাঙালি )");
                            break;
                        case "chi_sim":
                            downloadedLanguages.add("Chinese(简体中文)");
                            break;
                        case "chi_tra":
                            downloadedLanguages.add("Chinese(中國傳統的)");
                            break;
                        case "dan":
                            downloadedLanguages.add("Danish(Dansk)");
                            break;
                        case "deu":
                            downloadedLanguages.add("German(Deutsche)");
                            break;
                        case "frk":
                            downloadedLanguages.add("German(Fraktur)");
                            break;
                        case "ell":
                            downloadedLanguages.add("Greek(Modern)");
                            break;
                        case "grc":
                            downloadedLanguages.add("Greek(Ελληνικά)");
                            break;
                        case "hin":
                            downloadedLanguages.add("Hindi(हिंदी)");
                            break;
                        case "ind":
                            downloadedLanguages.add("Indonesian");
                            break;
                        case "kor":
                            downloadedLanguages.add("Korean(한국어)");
                            break;
                        case "msa":
                            downloadedLanguages.add("Malay(Melayu)");
                            break;
                        case "nor":
                            downloadedLanguages.add("Norwegian(norsk)");
                            break;
                        case "fas":
                            downloadedLanguages.add("Persian(فارسی) ");
                            break;
                        case "ron":
                            downloadedLanguages.add("Romanian(Română)");
                            break;
                        case "rus":
                            downloadedLanguages.add("Russian(русский)");
                            break;
                        case "swe":
                            downloadedLanguages.add("Swedish(svenska)");
                            break;
                        case "tha":
                            downloadedLanguages.add("Thai(ไทย)");
                            break;
                        case "vie":
                            downloadedLanguages.add("Vietnamese(Tiếng Việt)");
                            break;

                    }
                }else {
                    if(file.exists()) {
                        file.delete();
                    }
                }
            }
        }

        // Delete cancelled language from spinner.

        if (prefs.getBoolean("DOWNLOADING"))
        {
            // While the DOWNLOADING flag is set, the language derived from the stored TAG path is
            // left out, so a download in progress does not count as installed.
            String itemToDelete = AvailableLanguagesActivity.languageNameFromPath(prefs.getString("TAG"));
            int    index        = -1;
            for (String s:downloadedLanguages)
            {
                if( s.equals(itemToDelete) )
                {
                    // indexOf gives the first equal entry, so only one copy is removed if the name
                    // appears twice.
                    index = downloadedLanguages.indexOf(s);
                }
            }
            if (index != -1)
            {
                downloadedLanguages.remove(index);
            }
        }

        return downloadedLanguages;

    }




    
    /**
     * Plus and minus move the threshold one progress step. For example, progress 23 becomes 24,
     * and 24*254/50 = 121 in integer division. The image is redrawn before the seek bar is moved.
     */
    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.plus)
        {
            try
            {
                // The step starts from the seek bar's current position, not from the progress
                // field, so the buttons and dragging stay in step.
                progress = this.seekBar.getProgress();
                progress = progress + 1;
                processedBitmap = WriteFile.writeBitmap(GrayQuant.pixThresholdToBinary(pix, progress * 254 / 50));
                croppedImageView.setImageBitmap(processedBitmap);
                seekBar.setProgress(progress);

            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.getMessage());
            }

        }
        if (view.getId() == R.id.minus)
        {
            try
            {
                progress = this.seekBar.getProgress();
                progress = progress - 1;
                processedBitmap = WriteFile.writeBitmap(GrayQuant.pixThresholdToBinary(pix, progress * 254 / 50));
                croppedImageView.setImageBitmap(processedBitmap);
                seekBar.setProgress(progress);

            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, e.getMessage());
            }

        }

    }

    /**
     * Steps run in this order: bind views, load pix, build the language list, restore the
     * language, attach the spinner listener, then threshold the image and set up the seek bar. Any
     * exception stops the remaining steps and is only logged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.enhancedportion_activity);

        try
        {
            this.context        = EnhancedPortionActivity.this;
            this.prefs            = new AppPreferences(this);
            this.toolbar          = findViewById(R.id.toolbar);
            this.plusButton       = findViewById(R.id.plus);
            this.minusButton      = findViewById(R.id.minus);

            setSupportActionBar(toolbar);
            ViewCompat.setElevation(toolbar, 10.0F);
            ViewCompat.setElevation(findViewById(R.id.extension), 10.0F);
            this.languageSpinner = findViewById(R.id.language);
            this.croppedImageView = findViewById(R.id.croppedImage);
            plusButton.setOnClickListener(this);
            minusButton.setOnClickListener(this);


            if (SelectionTextPortionActivity.croppedImage != null)
            {
                pix = ReadFile.readBitmap(SelectionTextPortionActivity.croppedImage);
            }
            // Without a source image there is nothing to threshold, so the activity is closed.
            if (pix == null)
            {
                EnhancedPortionActivity.this.finish();
            }

            this.languages   = buildLanguageList();

            ArrayAdapter           adapter         = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, languages);
            String                 languageString  = prefs.getString(OCR_LANGUAGE_KEY);
            // An empty stored value falls back to English.
            if (languageString.equals(""))
            {
                languageString = "English";
            }



            // Use the saved language only if it is downloaded.

            for(String s:getDownloadedLanguages())
            {
                if (s.equals(languageString))
                {
                    // selectedLanguage changes only if the saved name is downloaded. Otherwise it
                    // keeps whatever value the static held, which is null in a fresh process.
                    selectedLanguage = languageString;
                }
            }

            // Attaching the adapter makes the spinner report an initial selection, which goes
            // through the listener below.
            languageSpinner.setAdapter(adapter);


            this.languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        TextView selectedTextView = (TextView) view;
                        // Recolors the text of the item shown in the closed spinner.
                        selectedTextView.setTextColor(Color.WHITE);

                        // The flag turns true on any touch or key press in the activity, not only
                        // on the spinner. After that, selections made by code also take this
                        // branch.
                        if (userInteracted)
                        {
                            String language = languages.get(position);
                            boolean downloaded = false;
                            for (String lan: getDownloadedLanguages())
                            {
                                if (lan.equals(language))
                                {
                                    downloaded = true;
                                }
                            }
                            if (downloaded)
                            {
                                // The choice is saved only here, so a language that is not
                                // downloaded never reaches the preference or the OCR step.
                                selectedLanguage = language;
                                prefs.putString(OCR_LANGUAGE_KEY, selectedLanguage);
                            }
                            else
                            {
                                // The spinner keeps showing the chosen name, but selectedLanguage
                                // and the preference keep their old values. onResume moves the
                                // spinner back to the saved language when the user returns.
                                Toast.makeText(context, "download first!", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(EnhancedPortionActivity.this, AvailableLanguagesActivity.class);
                                // Tells AvailableLanguagesActivity which screen opened it.
                                intent.putExtra("SENDER_NAME", "BrightnessActivity");
                                startActivity(intent);
                            }
                        }
                        if(userInteracted == false)
                        {
                            String language = languages.get(position);

                            for (String lan : getDownloadedLanguages()) {
                                if (lan.equals(language)) {
                                    languageSpinner.setSelection(position);
                                }
                            }
                        }



                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });





            ThresholdEstimator estimator = new ThresholdEstimator();
            // Starts 20 above the estimated threshold. For example, an estimate of 100 gives 120.
            int threshold = estimator.estimateThreshold(pix.getData()) + 20;
            processedBitmap = WriteFile.writeBitmap(GrayQuant.pixThresholdToBinary(pix, threshold));
            croppedImageView.setImageBitmap(processedBitmap);
            seekBar = this.findViewById(R.id.seekBar);
            // Converts the threshold to the seek-bar scale: 120*50/254 = 23 in integer division.
            // Moving the bar and back then gives 23*254/50 = 116, not 120, because the conversions
            // round down.
            seekBar.setProgress(threshold * 50 / 254);
            seekBar.setScrubberColor(this.getResources().getColor(R.color.colorAccent));
            seekBar.setThumbColor(this.getResources().getColor(R.color.colorAccent), this.getResources().getColor(R.color.colorAccent));
            // The identity transform makes the bubble show raw progress (0–50 scale), not the
            // threshold.
            seekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer()
            {
                @Override
                public int transform(int value)
                {
                    return value;
                }
            });
            seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener()
            {
                @Override
                public void onStartTrackingTouch(DiscreteSeekBar seekBar)
                {

                }

                @Override
                public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser)
                {
                    try
                    {
                        // Reads progress from the bar rather than from value. It uses the same
                        // progress-to-threshold mapping as the buttons.
                        processedBitmap = WriteFile.writeBitmap(GrayQuant.pixThresholdToBinary(pix, seekBar.getProgress() * 254 / 50));
                        croppedImageView.setImageBitmap(processedBitmap);

                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                }

                @Override
                public void onStopTrackingTouch(DiscreteSeekBar seekBar)
                {

                }
            });

        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_accept, menu);

        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // pix stays null if no cropped image was present, so the null check is needed.
        if (pix != null)
        {
            pix.recycle();
        }
    }

    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Asks the user to confirm the language in a bottom sheet. OK opens
        // OCRDetectedTextActivity only if a downloaded language was set; otherwise it shows a
        // toast.
        if (item.getItemId() == R.id.action_ok)
        {
            View sheetView = getLayoutInflater().inflate(R.layout.ocr_confirmation, null);
            final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
            TextView title = sheetView.findViewById(R.id.title);
            TextView description = sheetView.findViewById(R.id.description);
            TextView cancelButton = sheetView.findViewById(R.id.textview1);
            TextView okButton = sheetView.findViewById(R.id.textview2);
            title.setText("OCR Language");
            description.setText("Your selected language is "+selectedLanguage);
            cancelButton.setText("Cancel");
            okButton.setText("OK");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomSheetDialog.dismiss();
                    if(selectedLanguage != null) {
                        startActivity(new Intent(EnhancedPortionActivity.this, OCRDetectedTextActivity.class));
                    }else {
                        Toast.makeText(context, "Download Language First.", Toast.LENGTH_SHORT).show();
                    }


                }
            });

            bottomSheetDialog.setContentView(sheetView);
            bottomSheetDialog.show();



        }

        // Every item, action_ok included, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Runs after onCreate and after returning from another screen, such as the language download
     * screen. It points the spinner back at the saved language.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        try
        {
            String languageString = prefs.getString(OCR_LANGUAGE_KEY);
            if (languageString.equals(""))
            {
                languageString = "English";
            }

            int index = 0;
            for (int i = 0; i < languages.size(); ++i)
            {
                String language = languages.get(i);

                if (language.equals(languageString))
                {
                    // If the saved name is not in the list, index stays 0, the first entry
                    // (Afrikaans).
                    index = i;
                }
            }


            String language = languages.get(index);

            // The spinner is moved only when that language is downloaded. Otherwise it keeps its
            // current position.
            for (String lan : getDownloadedLanguages()) {
                if (lan.equals(language)) {
                    languageSpinner.setSelection(index);
                }
            }
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Android calls this for any touch or key event. The flag is never reset, so it stays true for
     * the rest of the activity.
     */
    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();
        userInteracted = true;
    }

}
