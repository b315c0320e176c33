/*
 * Shows a list of OCR language data files that can be downloaded, marks the ones already on
 * external storage, and starts and tracks one download at a time through DataDownloadService.
 * onCreate builds LanguageItem rows from a fixed name list, gives each row a URL from
 * urlForLanguage, and scans the tessdata folder to flag downloaded rows before handing the list to
 * LanguageAdapter. Taps go through RecyclerTouchListener to handleItemClick, which starts the
 * service. Broadcasts with action OCR_DOWNLOAD_ACTION come back to downloadReceiver, which updates
 * the matching row and stops the service on completion or error. The display names are keys shared
 * by the name list, the URL switch, the folder scan and languageNameFromPath, so all four must
 * spell each name identically.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrorio.camerascanner.documentscanner.AppPreferences;
import com.zalrorio.camerascanner.documentscanner.LanguageItem;
import com.zalrorio.camerascanner.documentscanner.NumericCircleProgress;
import com.zalrorio.camerascanner.documentscanner.R;
import com.zalrorio.camerascanner.documentscanner.service.DataDownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class AvailableLanguagesActivity extends AppCompatActivity
{
    /**
     * Tag used for every error log in this activity, including the ones written from the receiver.
     */
    public static String LOG_TAG = "LanguagesActivity";

    /**
     * Set to this activity in onCreate; the service calls and toasts use it, so it must be
     * assigned before any of them run.
     */
    private Context context;

    /**
     * Scratch index set by downloadReceiver: it is reset to -1 at the start of each broadcast and
     * then holds the last row whose name matches the broadcast's file, or stays -1 if none
     * matches.
     */
    public int currentIndex;

    /**
     * Ordered display names; their order sets the row positions in the list and adapter.
     */
    private ArrayList<String> languageNames;

    public AppPreferences prefs;
    /**
     * File path of the download in progress, read from the TAG preference when the screen opens
     * while a download is running.
     */
    private String currentTag;

    /**
     * True while a download is running; handleItemClick reads it to refuse a second download, and
     * onCreate restores it from the DOWNLOADING preference.
     */
    public boolean downloading = false;
    /**
     * Set only by downloadReceiver; the delayed check in onCreate restarts the download if this is
     * still false after 2500 ms.
     */
    public boolean receivedBroadcast = false;

    private RecyclerView recyclerView;
    /**
     * Shared by reference with the adapter, so changing an item here and calling notifyItemChanged
     * is enough to redraw that row.
     */
    public ArrayList<LanguageItem> languageItems;
    public LanguageAdapter adapter;

    /**
     * Scratch reference reused by onCreate and loadDownloadedLanguages while they walk the item
     * list; it carries no lasting meaning.
     */
    private LanguageItem currentItem;

    /**
     * True when the launching intent's SENDER_NAME is BrightnessActivity; onBackPressed then
     * closes the screen without opening SavedDocumentsActivity.
     */
    private boolean fromBrightness = false;

    /**
     * Routes the toolbar up arrow through onBackPressed, so it unregisters the receiver and
     * navigates the same way as the back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }


    // Receives download progress ("PROG") for the file given in "TAG" from the download service
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
    {
        // The PROG extra takes one of three forms: "error" resets the row, "completed" marks the
        // row done if the saved file has any bytes, and any other value is parsed as an integer
        // progress. For example, TAG ".../deu.traineddata" with PROG "40" shows 40 on the
        // German(Deutsche) row. An empty PROG or TAG is ignored.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Cleared on every broadcast so a match left over from an earlier broadcast cannot
                // update the wrong row.
                currentIndex = -1;

                String prog, tag;

                if (intent != null){
                    receivedBroadcast = true;

                    prog = intent.getStringExtra("PROG");
                    tag = intent.getStringExtra("TAG");

                    if (!tag.isEmpty()){
                        // Turns the file path into the display name so it can be matched against
                        // row names; the same name is recomputed in the completed branch.
                        String currentlyDownloadingLanguage = languageNameFromPath(tag);

                        if (!prog.isEmpty()){
                            if (prog.equals("error")){
                                // Scans the whole list without breaking, so if two rows shared a
                                // name the last one would win.
                                for (int a = 0; a < languageItems.size(); a++) {
                                    if (currentlyDownloadingLanguage.equals(languageItems.get(a).getName())) {
                                        currentIndex = a;
                                    }
                                }

                                if (currentIndex != -1){
                                    languageItems.get(currentIndex).setDownloading(false);
                                    adapter.notifyItemChanged(currentIndex);
                                }

                                // Clearing the flag before stopping the service lets the user
                                // start another download at once.
                                downloading = false;
                                stopDownloadService();

                            } else if (prog.equals("completed")) {
                                downloading = false;

                                String completedLanguage = languageNameFromPath(tag);
                                File file = new File(tag);

                                // A zero-length file counts as a failed download: the row is not
                                // marked as downloaded, but the service is still stopped.
                                if (file.length() != 0) {
                                    int i = -1;

                                    for (int b = 0; b < languageItems.size(); b++) {
                                        if (completedLanguage.equals(languageItems.get(b).getName())) {
                                            i = b;
                                        }
                                    }

                                    if (i != -1){
                                        languageItems.get(i).setDownloading(false);
                                        languageItems.get(i).setDownloaded(true);
                                        adapter.notifyItemChanged(i);
                                    }
                                }

                                stopDownloadService();

                            } else {
                                // Any value other than "error" or "completed" must be numeric; if
                                // it is not, the exception is caught and logged below and no row
                                // changes.
                                int progOutput = Integer.parseInt(prog);

                                // Set on every progress broadcast so the flag also becomes true
                                // when the download was started before this screen opened.
                                downloading = true;

                                for (int c = 0; c < languageItems.size(); c++) {
                                    if (currentlyDownloadingLanguage.equals(languageItems.get(c).getName())) {
                                        currentIndex = c;
                                        Log.d("myBroadCastReceiver", "index " + currentIndex + " " + prog);
                                    }
                                }

                                if (currentIndex != -1){
                                    languageItems.get(currentIndex).setDownloading(true);
                                    languageItems.get(currentIndex).setProgress(progOutput);
                                    adapter.notifyItemChanged(currentIndex);
                                }
                            }
                        }
                    }

                }

            } catch (Exception e){
                // Catches failures from any branch, such as a number that will not parse, so one
                // bad broadcast does not crash the screen.
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    };

    // Marks languages whose non-empty traineddata file exists as downloaded and deletes empty files
    private void loadDownloadedLanguages() {

        // The language code taken from the file name: seven characters for files starting with
        // "chi" (e.g. "chi_sim.traineddata" gives "chi_sim"), three for all others (e.g.
        // "deu.traineddata" gives "deu").
        String code;

        // The folder is under external storage, so reading it depends on the app's storage access.
        String filePath = Environment.getExternalStorageDirectory() + "/DocsScanner/.data/tessdata/";
        File file = new File(filePath);
        // Creates only the last folder level; if the parent folders are missing, mkdir fails,
        // listFiles returns null and no rows are marked.
        if (!file.exists())
            file.mkdir();
        File[] listfile = file.listFiles();

        if (listfile != null){
            for (File value : listfile) {
                // Only files with content count as installed; empty files are removed in the else
                // branch so they do not look like installed languages next time.
                if (value.length() != 0) {

                    if (value.getName().substring(0, 3).equals("chi")) {
                        code = value.getName().substring(0, 7);
                    } else {
                        code = value.getName().substring(0, 3);
                    }

                    // Each case marks the rows whose name equals the fixed display name for that
                    // code; a code with no case, such as an unrelated file, marks nothing.
                    switch (code) {

                        case "eng":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("English")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "spa":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Spanish(Español)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "por":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Portuguese(Português)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "jpn":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Japanese(日本人)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "ita":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Italian(italiana)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "fra":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("French(Français)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;

                        case "tur":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Turkish(Türk)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "nld":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Dutch(Nederlands)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "afr":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Afrikaans")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "ben":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Bengali( বাঙালি )")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "chi_sim":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Chinese(简体中文)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "chi_tra":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Chinese(中國傳統的)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "dan":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Danish(Dansk)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "deu":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("German(Deutsche)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "frk":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("German(Fraktur)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "ell":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Greek(Modern)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "grc":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Greek(Ελληνικά)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "hin":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Hindi(हिंदी)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "ind":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Indonesian")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "kor":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Korean(한국어)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "msa":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Malay(Melayu)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "nor":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Norwegian(norsk)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "fas":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                // The expected name ends with a space, matching the entry in
                                // populateLanguageNames and the other two switches.
                                if (currentItem.getName().equals("Persian(فارسی) ")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "ron":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Romanian(Română)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "rus":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Russian(русский)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "swe":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Swedish(svenska)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "tha":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Thai(ไทย)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }

                            break;
                        case "vie":

                            for (int n = 0; n < languageItems.size(); n++) {
                                currentItem = languageItems.get(n);

                                if (currentItem.getName().equals("Vietnamese(Tiếng Việt)")) {
                                    currentItem.setDownloaded(true);
                                }
                            }
                            break;
                    }
                } else {
                    // Deleting empty leftovers, e.g. from a download that stopped early, keeps
                    // them from being counted on the next scan.
                    if (value.exists())
                        value.delete();
                }
            }
        }

    }

    // Maps a traineddata file path to its display name; unknown codes return the file name
    public static String languageNameFromPath(String path) {

        // Null and empty paths both return an empty string, which matches no row name, so callers
        // find no row instead of failing.
        if (path != null) {
            if (path.equals(""))
                return "";

            if (path.isEmpty())
                return "";

        } else {
            return "";
        }

        String str, name;
        // Keeps only the file name: with no "/" lastIndexOf gives -1 and the whole string is used.
        int i = path.lastIndexOf("/");
        str = path.substring(i + 1);
        name = str;

        // Only these two exact file names get a seven-character code; any other file starting with
        // "chi" yields "chi", which has no case, so the full file name is returned.
        if (str.equals("chi_sim.traineddata") || str.equals("chi_tra.traineddata"))
            str = str.substring(0, 7);
        else
            str = str.substring(0, 3);

        // For example "/sdcard/DocsScanner/.data/tessdata/chi_tra.traineddata" gives "chi_tra" and
        // then "Chinese(中國傳統的)", while "eng.traineddata" gives "English".
        switch (str) {

            case "eng":
                name = "English";
                break;
            case "spa":
                name = "Spanish(Español)";
                break;
            case "por":
                name = "Portuguese(Português)";
                break;
            case "jpn":
                name = "Japanese(日本人)";
                break;
            case "ita":
                name = "Italian(italiana)";
                break;
            case "fra":
                name = "French(Français)";
                break;

            case "tur":
                name = "Turkish(Türk)";
                break;
            case "nld":
                name = "Dutch(Nederlands)";
                break;
            case "afr":
                name = "Afrikaans";
                break;
            case "ben":
                name = "Bengali( বাঙালি )";
                break;
            case "chi_sim":
                name = "Chinese(简体中文)";
                break;
            case "chi_tra":
                name = "Chinese(中國傳統的)";
                break;
            case "dan":
                name = "Danish(Dansk)";
                break;
            case "deu":
                name = "German(Deutsche)";
                break;
            case "frk":
                name = "German(Fraktur)";
                break;
            case "ell":
                name = "Greek(Modern)";
                break;
            case "grc":
                name = "Greek(Ελληνικά)";
                break;
            case "hin":
                name = "Hindi(हिंदी)";
                break;
            case "ind":
                name = "Indonesian";
                break;
            case "kor":
                name = "Korean(한국어)";
                break;
            case "msa":
                name = "Malay(Melayu)";
                break;
            case "nor":
                name = "Norwegian(norsk)";
                break;
            case "fas":
                // The trailing space is part of the name and must match the list entry exactly, or
                // the Persian row is never found.
                name = "Persian(فارسی) ";
                break;
            case "ron":
                name = "Romanian(Română)";
                break;
            case "rus":
                name = "Russian(русский)";
                break;
            case "swe":
                name = "Swedish(svenska)";
                break;
            case "tha":
                name = "Thai(ไทย)";
                break;
            case "vie":
                name = "Vietnamese(Tiếng Việt)";
                break;
        }

        return name;

    }

    /**
     * Sets the row order shown on screen; each name here must have matching cases in
     * urlForLanguage, loadDownloadedLanguages and languageNameFromPath.
     */
    private void populateLanguageNames() {

        languageNames = new ArrayList<>();
        languageNames.add("Afrikaans");
        languageNames.add("Bengali( বাঙালি )");
        languageNames.add("Chinese(简体中文)");
        languageNames.add("Chinese(中國傳統的)");
        languageNames.add("Danish(Dansk)");
        languageNames.add("Dutch(Nederlands)");

        languageNames.add("English");
        languageNames.add("French(Français)");

        languageNames.add("German(Deutsche)");
        languageNames.add("German(Fraktur)");
        languageNames.add("Greek(Modern)");
        languageNames.add("Greek(Ελληνικά)");
        languageNames.add("Hindi(हिंदी)");
        languageNames.add("Indonesian");
        languageNames.add("Italian(italiana)");
        languageNames.add("Japanese(日本人)");
        languageNames.add("Korean(한국어)");
        languageNames.add("Malay(Melayu)");
        languageNames.add("Norwegian(norsk)");
        languageNames.add("Persian(فارسی) ");
        languageNames.add("Portuguese(Português)");
        languageNames.add("Romanian(Română)");
        languageNames.add("Russian(русский)");
        languageNames.add("Spanish(Español)");
        languageNames.add("Swedish(svenska)");
        languageNames.add("Thai(ไทย)");
        languageNames.add("Turkish(Türk)");
        languageNames.add("Vietnamese(Tiếng Việt)");
    }

    // Passes all boolean and string preferences along with the URL to the download service
    private static Intent createDownloadIntent(Context context, String strUrl) {
        // Only Boolean and String values are copied; preferences of any other type are skipped.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Intent intent = new Intent(context, DataDownloadService.class);

        for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Boolean)
                intent.putExtra(entry.getKey(), ((Boolean) entry.getValue()).booleanValue());
            else if (entry.getValue() instanceof String)
                intent.putExtra(entry.getKey(), (String) entry.getValue());
        }

        // Put last, so this value replaces any preference that is also named URL.
        intent.putExtra("URL", strUrl);
        return intent;
    }

    /**
     * Returns the download address for a display name, or an empty string if the name has no case,
     * so a misspelled name gives a row whose download URL is empty.
     */
    private String urlForLanguage(String name) {

        String url = "";

        switch (name) {

            case "French(Français)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/fra.traineddata";
                break;

            case "Spanish(Español)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/spa.traineddata";
                break;
            case "Portuguese(Português)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/por.traineddata";
                break;
            case "Japanese(日本人)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/jpn.traineddata";
                break;
            case "Italian(italiana)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/ita.traineddata";
                break;
            case "English":
                url = "https://github.com/tesseract-ocr/tessdata/raw/master/eng.traineddata";
                break;
            case "Turkish(Türk)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/master/tur.traineddata";
                break;
            case "Dutch(Nederlands)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/nld.traineddata";
                break;
            case "Afrikaans":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/afr.traineddata";
                break;
            case "Bengali( বাঙালি )":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/ben.traineddata";
                break;
            case "Chinese(简体中文)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/chi_sim.traineddata";
                break;
            case "Chinese(中國傳統的)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/chi_tra.traineddata";
                break;
            case "Danish(Dansk)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/dan.traineddata";
                break;
            case "German(Deutsche)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/deu.traineddata";
                break;
            case "German(Fraktur)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/frk.traineddata";
                break;
            case "Greek(Modern)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/ell.traineddata";
                break;
            case "Greek(Ελληνικά)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/grc.traineddata";
                break;
            case "Hindi(हिंदी)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/hin.traineddata";
                break;
            case "Indonesian":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/ind.traineddata";
                break;
            case "Korean(한국어)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/kor.traineddata";
                break;
            case "Malay(Melayu)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/msa.traineddata";
                break;
            case "Norwegian(norsk)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/nor.traineddata";
                break;
            case "Persian(فارسی) ":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/fas.traineddata";
                break;
            case "Romanian(Română)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/ron.traineddata";
                break;
            case "Russian(русский)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/rus.traineddata";
                break;
            case "Swedish(svenska)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/master/swe.traineddata";
                break;
            case "Thai(ไทย)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/tha.traineddata";
                break;
            case "Vietnamese(Tiếng Việt)":
                url = "https://github.com/tesseract-ocr/tessdata/raw/4.00/vie.traineddata";
                break;

        }

        // The setting tessdata.server points the downloads at another server.
        return url.replace("https://github.com/tesseract-ocr/tessdata/raw", System.getProperty("tessdata.server", "https://github.com/tesseract-ocr/tessdata/raw"));

    }

    /**
     * Each call builds a new intent from the current preferences; results arrive asynchronously
     * through downloadReceiver, not through a return value.
     */
    public void startDownload(String uri) {
        context.startService(createDownloadIntent(context, uri));
    }

    /**
     * Errors from stopping the service are logged rather than thrown, so the receiver's branches
     * can call this freely.
     */
    public void stopDownloadService() {
        try {
            context.stopService(new Intent(context, DataDownloadService.class));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * While nothing is downloading, the tapped row's URL is handed to the service. While a
     * download runs, no new download starts: tapping the same language or any row not yet
     * downloaded shows a toast, and tapping an already downloaded row does nothing.
     */
    public void handleItemClick(View view, int position) {
        String name = languageItems.get(position).getName();

        if (!downloading) {
            startDownload(languageItems.get(position).getUrl());
        } else {
            // The row in progress is found from the stored TAG file path, since this screen may
            // have been reopened after the download started.
            if (name.equals(languageNameFromPath(prefs.getString("TAG")))) {
                Toast.makeText(context, "already downloading!", Toast.LENGTH_SHORT).show();
            } else if (!languageItems.get(position).isDownloaded()) {
                Toast.makeText(context, "cannot download simultaneously!!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call runs first; the receiver is then unregistered so no broadcast
        // reaches this finishing screen.
        super.onBackPressed();
        try {

            if (downloadReceiver != null)
                LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);

        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }

        finish();

        // Returns to the saved documents screen unless this screen was opened from
        // BrightnessActivity, which gets the user back by finishing alone.
        if (!fromBrightness) {

            Intent intent = new Intent(this, SavedDocumentsActivity.class);
            // Tells the opened screen which screen launched it.
            intent.putExtra("SENDER", "LanguagesActivity");
            startActivity(intent);

        }

    }

    /**
     * Order matters: the items must exist before loadDownloadedLanguages marks them, and the
     * adapter must exist before any notifyItemChanged call.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.availablelanguagesactivity);
        context = this;
        prefs = new AppPreferences(this);
        recyclerView = findViewById(R.id.rvLang);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        languageItems = new ArrayList<>();
        populateLanguageNames();

        // Restores the running state saved in preferences, so a download started earlier is not
        // started twice.
        downloading = prefs.getBoolean("DOWNLOADING");

        if (languageNames != null) {

            for (String languageName : languageNames) {
                currentItem = new LanguageItem();
                currentItem.setName(languageName);
                // A name with no case in urlForLanguage gets an empty URL here.
                currentItem.setUrl(urlForLanguage(languageName));
                currentItem.setProgress(0);
                currentItem.setDownloading(false);
                currentItem.setDownloaded(false);
                languageItems.add(currentItem);
            }
        }

        // Runs after all rows exist, because it only flips flags on existing items and adds none.
        loadDownloadedLanguages();

        try {
            // Registered before the adapter is set, since the receiver's handlers reference the
            // adapter and the item list.
            LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, new IntentFilter("OCR_DOWNLOAD_ACTION"));

        } catch (Exception e) {
            Log.e(AvailableLanguagesActivity.LOG_TAG, e.getMessage());
        }

        adapter = new LanguageAdapter(context, languageItems);
        recyclerView.setAdapter(adapter);

        String downloadingName;

        // A partially written file of the language in progress can have non-zero length and be
        // marked downloaded by the scan above; this block clears that mark.
        if (downloading) {
            currentTag = prefs.getString("TAG");

            downloadingName = languageNameFromPath(currentTag);

            for (LanguageItem languageItem : languageItems) {
                if (languageItem.getName().equals(downloadingName)) {
                    languageItem.setDownloaded(false);
                    adapter.notifyItemChanged(languageItems.indexOf(languageItem));
                }
            }
        }

        // Wires row taps to handleItemClick through the touch listener defined below.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, recyclerView, (view, position) -> handleItemClick(view, position)));

        if (downloading) {

            // Restart the pending download if the service sent no broadcast in time
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The 2500 ms wait gives a running service time to send a progress broadcast
                    // before the stored URL is sent again.
                    if (!receivedBroadcast) {
                        startDownload(prefs.getString("URL"));
                    }

                }

            }, 2500);

        }

        // SENDER_NAME decides where onBackPressed navigates; the FIRST_TIME value is read but not
        // kept.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bundle.getBoolean("FIRST_TIME", false);
            String senderName = bundle.getString("SENDER_NAME");
            if (senderName != null && senderName.equals("BrightnessActivity"))
                this.fromBrightness = true;
        }

    }

    /**
     * Unregisters again for exits that skip onBackPressed; any error, e.g. from an earlier
     * unregister, is only logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (downloadReceiver != null)
                LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }

    }

    /**
     * Binds each LanguageItem to a row with a name, a status icon and a circular progress view.
     */
    public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {

        private LayoutInflater inflater;

        private ArrayList<LanguageItem> items;

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Keeps the caller's list itself, not a copy, so the activity's changes to items show up
         * on the next bind.
         */
        LanguageAdapter(Context context, ArrayList<LanguageItem> items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Downloaded takes precedence: a row flagged both downloaded and downloading shows the
         * done icon. A downloading row hides the icon and returns early so its progress stays
         * visible; other rows reach the last line, which hides progress.
         */
        @Override
        public void onBindViewHolder(LanguageViewHolder holder, int position) {
            LanguageItem languageItem = items.get(position);
            holder.nameView.setText(languageItem.getName());

            if (languageItem.isDownloaded()) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(R.drawable.ic_action_blackdone);
            } else if (languageItem.isDownloading()) {
                holder.iconView.setVisibility(View.GONE);
                holder.progressView.setVisibility(View.VISIBLE);
                holder.progressView.setProgress(languageItem.getProgress());
                return;
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageResource(R.drawable.ic_action_download_black);
            }

            // INVISIBLE keeps the progress view's space in the layout, so rows keep the same size
            // whether or not they show progress.
            holder.progressView.setVisibility(View.INVISIBLE);
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LanguageViewHolder(inflater.inflate(R.layout.languages_data_itemview, parent, false));
        }

        /**
         * Looks up the three child views once per inflated row and sets the progress style there,
         * so binding only sets text, images and values.
         */
        class LanguageViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;

            ImageView iconView;

            NumericCircleProgress progressView;

            LanguageViewHolder(View view) {
                super(view);
                nameView = view.findViewById(R.id.tv_lang);
                iconView = view.findViewById(R.id.img);
                progressView = view.findViewById(R.id.prog);
                progressView.setProgressColor(R.color.mainThemeColor);
                progressView.setProgressWidth(5);
            }
        }
    }

    /**
     * Callback that RecyclerTouchListener uses to report a tapped row's view and adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Detects single taps on rows without consuming touch events, so scrolling and child views
     * keep working.
     */
    private static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;

        private OnItemClickListener listener;

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        public RecyclerTouchListener(Context context, RecyclerView recyclerView, OnItemClickListener listener) {
            this.listener = listener;
            // Returning true from onSingleTapUp makes gestureDetector.onTouchEvent return true
            // only on the event that completes a single tap, which is when a click is reported.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

            });
        }

        /**
         * Each event goes to the gesture detector; a click is reported only when the touch is over
         * a row and the detector reports a completed tap.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View view = rv.findChildViewUnder(e.getX(), e.getY());
            if (view != null && listener != null && gestureDetector.onTouchEvent(e))
                listener.onItemClick(view, rv.getChildAdapterPosition(view));
            // Returning false never intercepts, so the RecyclerView and its children still handle
            // the same events normally.
            return false;
        }

    }

}
