/*
 * Robolectric tests that walk the OCR screens in order, with real Tesseract running on pictures of
 * words printed by TestSupport. The screens pass data through static fields:
 * SelectionTextPortionActivity.croppedImage feeds EnhancedPortionActivity, its processedBitmap
 * feeds OCRDetectedTextActivity, and selectedLanguage carries the chosen language. These statics
 * outlive a test, so each helper sets the field a screen reads before building that screen. The
 * helper crop clicks next and waits for a new croppedImage, threshold builds the black-and-white
 * screen from a bitmap, and recognise chains threshold with the text screen and waits for its
 * progress dialog to close.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import static com.zalrorio.camerascanner.documentscanner.activities.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.zalrorio.camerascanner.documentscanner.AppPreferences;
import com.zalrorio.camerascanner.documentscanner.R;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * OCR from the image viewer: crop and turn (SelectionTextPortionActivity), black and white with
 * the language (EnhancedPortionActivity), then recognise, edit, copy, share or save
 * (OCRDetectedTextActivity), with Debian's English data as the documents list installs it.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrFlowTest {
    /**
     * The English data installed by the Debian tesseract-ocr package, read from the machine that
     * runs the tests.
     */
    private static final File ENGLISH = new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata");

    @Before
    public void setUp() throws IOException {
        grantStorageAndCamera();
        // The data is copied into two places. One is the external folder the threshold screen
        // lists downloaded languages from, as everyDownloadedFileNamesItsLanguage shows. The other
        // is the text screen's own data directory.
        for (File tessdata : new File[]{new File(Environment.getExternalStorageDirectory(), "DocsScanner/.data/tessdata"),
                new File(OCRDetectedTextActivity.dataDirectory, "tessdata")}) {
            tessdata.mkdirs();
            Files.copy(ENGLISH.toPath(), new File(tessdata, "eng.traineddata").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Reset because the static survives between tests. A fresh threshold screen then settles
        // on English, as languageSpinnerKeepsADownloadedChoice asserts.
        EnhancedPortionActivity.selectedLanguage = null;
    }

    private static Bitmap crop(SelectionTextPortionActivity activity) {
        // Cleared first so that the wait below can only end on the bitmap this click produces.
        SelectionTextPortionActivity.croppedImage = null;
        activity.findViewById(R.id.nextStep).performClick();
        idleUntil(() -> SelectionTextPortionActivity.croppedImage != null);
        assertEquals(EnhancedPortionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return SelectionTextPortionActivity.croppedImage;
    }

    private static EnhancedPortionActivity threshold(Bitmap region) {
        // The screen reads croppedImage during setup, so it has to be set before the screen is
        // built.
        SelectionTextPortionActivity.croppedImage = region;
        EnhancedPortionActivity activity = Robolectric.buildActivity(EnhancedPortionActivity.class).setup().get();
        idleFor(10);
        return activity;
    }

    private static boolean blackAndWhite(Bitmap bitmap) {
        // Samples every seventh pixel in both directions. For a 720×160 picture that checks 103×23
        // pixels, and it fails on the first one that is neither opaque black nor opaque white.
        for (int y = 0; y < bitmap.getHeight(); y += 7) {
            for (int x = 0; x < bitmap.getWidth(); x += 7) {
                int p = bitmap.getPixel(x, y);
                if (p != 0xFF000000 && p != 0xFFFFFFFF) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int blackPixels(Bitmap bitmap) {
        // Counts exact opaque black over every pixel, so two thresholds can be compared.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int black = 0;
        for (int p : pixels) {
            black += p == 0xFF000000 ? 1 : 0;
        }
        return black;
    }

    private static OCRDetectedTextActivity recognise(String words) {
        EnhancedPortionActivity.processedBitmap = threshold(printed(words)).processedBitmap;
        OCRDetectedTextActivity activity = Robolectric.buildActivity(OCRDetectedTextActivity.class).setup().get();
        // The progress dialog closing marks the end of recognition, whether it succeeded or not.
        idleUntil(() -> !activity.progressDialog.isShowing());
        return activity;
    }

    private static Menu menu(OCRDetectedTextActivity activity) {
        // Idles so the toolbar menu is inflated before its items are looked up.
        idleFor(10);
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void cropScreenTurnsThePictureAndPassesTheRegionOn() throws IOException {
        File picture = writeJpeg(File.createTempFile("words", ".jpg"), printed("HELLO"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectionTextPortionActivity.class)
                .putExtra("com.ltapps.textscanner.message", Uri.fromFile(picture).toString());
        SelectionTextPortionActivity activity = Robolectric.buildActivity(SelectionTextPortionActivity.class, intent).setup().get();

        // A left turn swaps the dimensions of the 720×160 picture to 160×720. The right turn below
        // swaps them back.
        activity.findViewById(R.id.rotate_left).performClick();
        Bitmap turned = crop(activity);
        assertEquals(160, turned.getWidth());
        assertEquals(720, turned.getHeight());
        activity.findViewById(R.id.rotate_right).performClick();
        Bitmap region = crop(activity);
        assertEquals(720, region.getWidth());
        assertEquals(160, region.getHeight());
    }

    @Test
    public void thresholdScreenShowsBlackAndWhiteThatTheSeekBarAndButtonsMove() {
        EnhancedPortionActivity activity = threshold(printed("HELLO"));
        // The first output, at the bar's starting value, must already be strictly black and white.
        assertTrue(blackAndWhite(EnhancedPortionActivity.processedBitmap));
        DiscreteSeekBar bar = activity.findViewById(R.id.seekBar);
        int start = bar.getProgress();

        activity.findViewById(R.id.plus).performClick();
        // Each plus or minus button moves the bar by one step: up one, then down two, ending at
        // start − 1.
        assertEquals(start + 1, bar.getProgress());
        activity.findViewById(R.id.minus).performClick();
        activity.findViewById(R.id.minus).performClick();
        assertEquals(start - 1, bar.getProgress());

        bar.setProgress(1);
        // Each references are kept before the next change. This only works if every change
        // replaces processedBitmap with a new bitmap; otherwise both counts would come from one
        // object and be equal.
        Bitmap nearlyWhite = EnhancedPortionActivity.processedBitmap;
        bar.setProgress(49);
        Bitmap nearlyBlack = EnhancedPortionActivity.processedBitmap;
        assertTrue(blackPixels(nearlyBlack) > blackPixels(nearlyWhite));
    }

    @Test
    public void languageSpinnerKeepsADownloadedChoiceAndSendsTheOthersToDownload() {
        EnhancedPortionActivity activity = threshold(printed("HELLO"));
        Spinner spinner = activity.findViewById(R.id.language);
        // The spinner offers 28 languages and starts on English, the installed one.
        assertEquals(28, spinner.getAdapter().getCount());
        assertEquals("English", EnhancedPortionActivity.selectedLanguage);
        assertEquals("English", spinner.getSelectedItem());

        // A user interaction is recorded before the selection, as a real tap would do. Position 0
        // is not installed, so picking it toasts, opens the languages screen with SENDER_NAME
        // "BrightnessActivity", and keeps English selected.
        activity.onUserInteraction();
        spinner.setSelection(0);
        idleFor(10);
        assertEquals("download first!", ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(AvailableLanguagesActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("BrightnessActivity", download.getStringExtra("SENDER_NAME"));
        assertEquals("English", EnhancedPortionActivity.selectedLanguage);
    }

    @Test
    public void okConfirmsTheLanguageThenOpensTheTextScreenOrAsksForADownload() {
        EnhancedPortionActivity activity = threshold(printed("HELLO"));
        // Choosing action_ok opens a confirmation dialog, and clicking its textview2 confirms.
        // With English installed, confirming starts the text screen.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_ok));
        ShadowDialog.getLatestDialog().findViewById(R.id.textview2).performClick();
        assertEquals(OCRDetectedTextActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With the English file deleted and no language selected, the same confirmation only
        // toasts and starts nothing.
        new File(Environment.getExternalStorageDirectory(), "DocsScanner/.data/tessdata/eng.traineddata").delete();
        EnhancedPortionActivity.selectedLanguage = null;
        EnhancedPortionActivity none = threshold(printed("HELLO"));
        none.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_ok));
        ShadowDialog.getLatestDialog().findViewById(R.id.textview2).performClick();
        assertEquals("Download Language First.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(none).getNextStartedActivity());
    }

    @Test
    public void textScreenRecognisesTheWordsThenEditsCopiesAndShares() {
        OCRDetectedTextActivity activity = recognise("HELLO WORLD");
        EditText text = activity.findViewById(R.id.textExtracted);
        // Recognition must return the printed words exactly.
        assertEquals("HELLO WORLD", text.getText().toString());

        Menu menu = menu(activity);
        // Entering edit mode hides share and shows ok. Pressing ok afterwards brings share back.
        activity.findViewById(R.id.fab_editable).performClick();
        assertFalse(menu.findItem(R.id.action_share).isVisible());
        assertTrue(menu.findItem(R.id.action_ok).isVisible());
        text.setText("HELLO THERE");
        activity.onMenuItemClick(menu.findItem(R.id.action_ok));
        assertTrue(menu.findItem(R.id.action_share).isVisible());

        activity.findViewById(R.id.fab_clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HELLO THERE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        activity.onMenuItemClick(menu.findItem(R.id.action_share));
        // Share starts a chooser, and the intent inside it carries the edited text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("HELLO THERE", share.getStringExtra(Intent.EXTRA_TEXT));

        // Sharing empty text is refused with a toast.
        text.setText("");
        activity.onMenuItemClick(menu.findItem(R.id.action_share));
        assertEquals("Extracted text empty!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveWritesTheTextAndItsPreviewThenTheListShowsIt() throws IOException {
        OCRDetectedTextActivity activity = recognise("HELLO WORLD");
        activity.findViewById(R.id.fab_save_doc).performClick();

        // The text is saved as digits followed by .txt. Its preview uses the same digits, in
        // IMG_TXT_<digits>.jpg.
        File[] texts = docsDir().listFiles((dir, name) -> name.matches("\\d+\\.txt"));
        assertEquals(1, texts.length);
        assertEquals("HELLO WORLD", new String(Files.readAllBytes(texts[0].toPath()), StandardCharsets.UTF_8));
        String t = texts[0].getName().replace(".txt", "");
        assertTrue(new File(docsDir(), "IMG_TXT_" + t + ".jpg").length() > 0);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedDocumentsActivity.class.getName(), list.getComponent().getClassName());

        SavedDocumentsActivity documents = Robolectric.buildActivity(SavedDocumentsActivity.class).setup().get();
        // The list may load its documents after setup, so the test waits until exactly one entry
        // appears.
        idleUntil(() -> documents.docs != null && documents.docs.size() == 1);
        assertTrue(documents.docs.get(0).isText());
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndStays() throws IOException {
        OCRDetectedTextActivity activity = recognise("HELLO WORLD");
        File docs = docsDir();
        // The documents folder is replaced by a plain file so the save cannot write. createNewFile
        // returning false would mean the folder was not removed.
        docs.delete();
        assertTrue(docs.createNewFile());
        activity.findViewById(R.id.fab_save_doc).performClick();

        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void closeButtonStopsTheRecognition() {
        EnhancedPortionActivity.processedBitmap = threshold(printed("HELLO WORLD")).processedBitmap;
        OCRDetectedTextActivity activity = Robolectric.buildActivity(OCRDetectedTextActivity.class).setup().get();
        ((ProgressDialog) activity.progressDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(10);

        assertFalse(activity.progressDialog.isShowing());
        assertEquals("Text cannot be scanned try on different image.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.fabContainer.getVisibility());
    }

    @Test
    public void theTimeLimitWithNoTextStopsTheRecognition() {
        // An OCR time limit of 1 is stored before the screen is built, so recognition is cut off
        // before any text comes out.
        new AppPreferences(RuntimeEnvironment.getApplication()).putInt(OCRDetectedTextActivity.ocrTimeKey, 1);
        EnhancedPortionActivity.processedBitmap = threshold(printed("HELLO WORLD")).processedBitmap;
        OCRDetectedTextActivity activity = Robolectric.buildActivity(OCRDetectedTextActivity.class).setup().get();
        idleFor(5);

        assertFalse(activity.progressDialog.isShowing());
        assertTrue(ShadowToast.showedToast("Your selected time is less to extract text completely, Please increase it, in settings! "));
        assertEquals("", ((EditText) activity.findViewById(R.id.textExtracted)).getText().toString());
    }

    @Test
    public void everyLanguageLabelMapsToTheCodeOfItsFile() {
        EnhancedPortionActivity.processedBitmap = printed("A");
        // The screen is built without setup, so no recognition starts on creation. runTesseract is
        // then called once per label.
        OCRDetectedTextActivity activity = Robolectric.buildActivity(OCRDetectedTextActivity.class).get();
        ArrayList<String> labels = ReflectionHelpers.callInstanceMethod(threshold(printed("A")), "buildLanguageList");
        for (String label : labels) {
            EnhancedPortionActivity.selectedLanguage = label;
            activity.runTesseract();
            // The languages Tesseract was started with must map back to the same label through
            // languageNameFromPath.
            String code = ((TessBaseAPI) ReflectionHelpers.getField(activity, "tessApi")).getInitLanguagesAsString();
            assertEquals(label, AvailableLanguagesActivity.languageNameFromPath("/x/" + code + ".traineddata"));
        }
    }

    @Test
    public void everyDownloadedFileNamesItsLanguage() throws IOException {
        EnhancedPortionActivity activity = threshold(printed("A"));
        ArrayList<String> labels = ReflectionHelpers.callInstanceMethod(activity, "buildLanguageList");
        File tessdata = new File(Environment.getExternalStorageDirectory(), "DocsScanner/.data/tessdata");
        // These 27 codes plus eng from setUp make 28, one file per label. Each file gets one byte
        // so it counts as downloaded.
        String[] codes = {"afr", "ben", "chi_sim", "chi_tra", "dan", "nld", "fra", "deu", "frk", "ell", "grc",
                "hin", "ind", "ita", "jpn", "kor", "msa", "nor", "fas", "por", "ron", "rus", "spa", "swe", "tha", "tur", "vie"};
        for (String code : codes) {
            Files.write(new File(tessdata, code + ".traineddata").toPath(), new byte[]{1});
        }
        // A zero-length file is removed by getDownloadedLanguages and never listed.
        new File(tessdata, "empty.traineddata").createNewFile();

        ArrayList<String> downloaded = activity.getDownloadedLanguages();
        assertEquals(28, downloaded.size());
        assertTrue(downloaded.containsAll(labels));
        assertFalse(new File(tessdata, "empty.traineddata").exists());

        // While DOWNLOADING is true, the file named by TAG is left out of the list. Once the flag
        // is false, French is listed again.
        activity.prefs.putString("TAG", new File(tessdata, "fra.traineddata").getPath());
        activity.prefs.putBoolean("DOWNLOADING", true);
        assertFalse(activity.getDownloadedLanguages().contains("French(Français)"));
        activity.prefs.putBoolean("DOWNLOADING", false);
        assertTrue(activity.getDownloadedLanguages().contains("French(Français)"));
    }
}
