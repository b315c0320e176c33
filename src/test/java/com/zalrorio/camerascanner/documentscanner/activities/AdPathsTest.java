/*
 * Each test builds a screen with Robolectric, triggers one ad-gated action, and hands the screen
 * to afterTheAd, which checks the order: loading dialog first, no next activity before the delay
 * ends, dialog gone after it, then the next activity. Other tests cover pausing during the delay,
 * which holds the action back or drops it, and the list's image taps, which show the ad only every
 * other time through the "addisplay" preference. Results are then checked through static fields
 * and files in the documents folder.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import static com.zalrorio.camerascanner.documentscanner.activities.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.evlera.cameraview.demo.PicturePreviewActivity;
import com.facebook.ads.InterstitialAd;
import com.scanlibrary.ScanActivity;
import com.zalrorio.camerascanner.documentscanner.AdConfig;
import com.zalrorio.camerascanner.documentscanner.AdManager;
import com.zalrorio.camerascanner.documentscanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * With the ad stand-in filling, each ad-gated action shows the loading dialog for the ad delay,
 * then the ad, and goes on only when the ad is dismissed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPathsTest {

    /**
     * Permissions and ad fill are set before every test, so each ad-gated action finds an ad to
     * show.
     */
    @Before
    public void setUp() {
        grantStorageAndCamera();
        InterstitialAd.setFillForTests(true);
    }

    /**
     * The fill setting is set through a static call, so it is turned off again to leave later
     * tests with the default.
     */
    @After
    public void tearDown() {
        InterstitialAd.setFillForTests(false);
    }

    /**
     * The loading dialog shows and nothing goes on until the delay has passed and the ad closed.
     */
    private static Intent afterTheAd(Activity activity) {
        // The most recent dialog must be the AdController, proving the action opened the loading
        // dialog rather than going straight on.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof AdManager.AdController);
        assertTrue(loading.isShowing());
        // With a delay of 1000 this checks at 900 ms that nothing has started, then at 1100 ms
        // that the dialog has closed.
        idleFor(AdConfig.adDelayMillis - 100);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        idleFor(200);
        assertFalse(loading.isShowing());
        // The next screen starts only once the ad is dismissed, so the test waits for it rather
        // than for a fixed time.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, unlike the peek calls above.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Waits until documents are loaded and each has a child view, or the list is empty, so taps
     * hit bound items.
     */
    private static SavedDocumentsActivity list() {
        SavedDocumentsActivity activity = Robolectric.buildActivity(SavedDocumentsActivity.class).setup().get();
        idleUntil(() -> activity.docs != null && (activity.docs.isEmpty() || activity.imagesRecyclerView.getChildCount() == activity.docs.size()));
        return activity;
    }

    @Test
    public void launcherShowsTheAdThenOpensTheList() {
        MainLauncherActivity activity = Robolectric.buildActivity(MainLauncherActivity.class).setup().get();
        // Lets 3500 ms pass before the ad path is checked.
        idleFor(3500);
        assertEquals(SavedDocumentsActivity.class.getName(), afterTheAd(activity).getComponent().getClassName());
    }

    @Test
    public void launcherPausedDuringTheDelayShowsTheAdWhenBack() {
        ActivityController<MainLauncherActivity> controller = Robolectric.buildActivity(MainLauncherActivity.class).setup();
        idleFor(3500);
        controller.pause();
        // Three times the delay passes while paused, and still no activity may start.
        idleFor(AdConfig.adDelayMillis * 3);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // On resume afterTheAd runs again from the start, so the full delay and ad are required a
        // second time.
        controller.resume();
        assertEquals(SavedDocumentsActivity.class.getName(), afterTheAd(controller.get()).getComponent().getClassName());
    }

    @Test
    public void cameraButtonShowsTheAdThenOpensTheCamera() {
        SavedDocumentsActivity activity = list();
        activity.startCamButton.performClick();
        assertEquals(PhotoTakeActivity.class.getName(), afterTheAd(activity).getComponent().getClassName());
        // The list screen finishes itself after opening the camera.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageTapsShowTheAdEveryOtherTime() throws IOException {
        // A single image in the documents folder, so position 0 of the list is this file.
        File image = writeJpeg(new File(docsDir(), "IMG_1.jpg"), picture(40, 30, Color.WHITE, 0, 0, 10, 10, Color.RED));
        SavedDocumentsActivity first = list();
        tapItem(first.imagesRecyclerView, 0);
        Intent viewer = afterTheAd(first);
        assertEquals(image.getAbsolutePath(), viewer.getStringExtra("imgPathG"));
        // The default passed here is true, so the check only passes if false was actually stored
        // after the ad was shown.
        assertFalse(first.sharedPreferences.getBoolean("addisplay", true));

        // A fresh list reads the stored false, opens the viewer with no ad, and stores true, so
        // ads alternate from tap to tap.
        SavedDocumentsActivity second = list();
        tapItem(second.imagesRecyclerView, 0);
        assertEquals(SavedImageViewActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.sharedPreferences.getBoolean("addisplay", false));
    }

    @Test
    public void pausingDuringTheDelayDropsTheAdAndTheAction() {
        ActivityController<SavedDocumentsActivity> controller = Robolectric.buildActivity(SavedDocumentsActivity.class).setup();
        SavedDocumentsActivity activity = controller.get();
        idleUntil(() -> activity.docs != null);
        activity.startCamButton.performClick();
        // The dialog is taken before pausing, since pausing must hide this same dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        controller.pause();
        idleFor(AdConfig.adDelayMillis * 3);

        assertFalse(loading.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Pausing drops the action but keeps the loaded ad for a later action.
        assertTrue(activity.interstitialAd.isAdLoaded());
    }

    private static Intent scan(File jpeg) {
        // Cleared first so a failed read cannot leave an earlier test's picture in the static
        // field.
        PhotoTakeActivity.capturedImage = null;
        try {
            PhotoTakeActivity.capturedImage = Files.readAllBytes(jpeg.toPath());
        } catch (IOException e) {
            // Wraps the checked exception so the helper can be called inline while building an
            // intent.
            throw new AssertionError(e);
        }
        return new Intent().putExtra("FLAG", "CAMERA");
    }

    private static void assertDoneShowsTheAdThenCrops(Class<? extends Activity> screen) throws IOException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtras(scan(writeJpeg(File.createTempFile("cam", ".jpg"), page())));
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idleFor(200);
        // Cleared so the assertion below proves this click produced the scanned bitmap.
        ScanActivity.scannedBitmap = null;
        activity.findViewById(R.id.done).performClick();
        assertEquals(OtherImageFeaturesActivity.class.getName(), afterTheAd(activity).getComponent().getClassName());
        assertTrue(ScanActivity.scannedBitmap != null);
    }

    @Test
    public void scanDoneShowsTheAdThenCrops() throws IOException {
        assertDoneShowsTheAdThenCrops(ScanActivity.class);
    }

    @Test
    public void picturePreviewDoneShowsTheAdThenCrops() throws IOException {
        assertDoneShowsTheAdThenCrops(PicturePreviewActivity.class);
    }

    @Test
    public void saveSheetShowsTheAdThenSaves() {
        // Index 0 of the filter list, the unchanged picture.
        ScanActivity.scanFlag = 0;
        ScanActivity.scannedBitmap = picture(30, 20, Color.WHITE, 0, 0, 5, 5, Color.BLUE);
        OtherImageFeaturesActivity activity = Robolectric.buildActivity(OtherImageFeaturesActivity.class).setup().get();
        // Waits until all twelve filter thumbnails exist before saving.
        idleUntil(() -> activity.thumbnails.size() == 12);
        activity.findViewById(R.id.cropDone).performClick();
        // The save sheet is the latest dialog; its image option starts the ad-gated save.
        ShadowDialog.getLatestDialog().findViewById(R.id.image).performClick();

        assertEquals(SavedDocumentsActivity.class.getName(), afterTheAd(activity).getComponent().getClassName());
        // Exactly one file named IMG_ followed by digits and .jpg may exist after saving.
        assertEquals(1, docsDir().listFiles((dir, name) -> name.matches("IMG_\\d+\\.jpg")).length);
    }

    @Test
    public void cropNextShowsTheAdThenPassesTheRegionOn() throws IOException {
        File picture = writeJpeg(File.createTempFile("words", ".jpg"), picture(40, 20, Color.WHITE, 0, 0, 5, 5, Color.BLACK));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectionTextPortionActivity.class)
                .putExtra("com.ltapps.textscanner.message", Uri.fromFile(picture).toString());
        SelectionTextPortionActivity activity = Robolectric.buildActivity(SelectionTextPortionActivity.class, intent).setup().get();
        // Cleared so the width check below reads the region this click passed on.
        SelectionTextPortionActivity.croppedImage = null;
        activity.findViewById(R.id.nextStep).performClick();

        assertEquals(EnhancedPortionActivity.class.getName(), afterTheAd(activity).getComponent().getClassName());
        // Width 40 equals the picture's width, so the region passed on spans the whole picture.
        assertEquals(40, SelectionTextPortionActivity.croppedImage.getWidth());
    }

    @Test
    public void ocrSaveShowsTheAdThenSaves() {
        // The OCR screen reads its language and picture from these static fields.
        EnhancedPortionActivity.selectedLanguage = "English";
        EnhancedPortionActivity.processedBitmap = picture(40, 20, Color.WHITE, 0, 0, 0, 0, 0);
        OCRDetectedTextActivity activity = Robolectric.buildActivity(OCRDetectedTextActivity.class).setup().get();
        // The progress dialog closing marks the end of recognition, so the save button acts on a
        // finished result.
        idleUntil(() -> !activity.progressDialog.isShowing());
        activity.findViewById(R.id.fab_save_doc).performClick();

        assertEquals(SavedDocumentsActivity.class.getName(), afterTheAd(activity).getComponent().getClassName());
        // Exactly one file named only by digits with .txt may exist after saving.
        assertEquals(1, docsDir().listFiles((dir, name) -> name.matches("\\d+\\.txt")).length);
    }
}
