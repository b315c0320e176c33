/*
 * Robolectric tests for the filter-and-save screen, driven through its views, the static
 * ScanActivity page and flag, and the screen's static result bitmap. Each test starts from a fresh
 * 60 by 40 page with the flag at 0 and waits for the twelve filter thumbnails, so thumbnail
 * indices 0 to 11 can be used directly. Some tests hold the screen's AsyncTask steps in a queue
 * and release them by hand, to show that late thumbnails and a save that ends after its sheet
 * closes still reach the screen and the disk. Saves are checked by file names in the documents
 * folder and by the list screen that follows.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import static com.zalrorio.camerascanner.documentscanner.activities.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.scanlibrary.ScanActivity;
import com.zalrorio.camerascanner.documentscanner.R;
import com.xinlan.imageeditlibrary.editimage.fliter.PhotoProcessing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OtherImageFeaturesActivityTest {
    private OtherImageFeaturesActivity activity;

    /**
     * ScanActivity.scanFlag and scannedBitmap are static and several tests change them, so both
     * are reset here before the activity reads them on creation.
     */
    @Before
    public void setUp() {
        grantStorageAndCamera();
        ScanActivity.scanFlag = 0;
        ScanActivity.scannedBitmap = picture(60, 40, 0xFF8040C0, 0, 0, 10, 40, 0xFF20A060);
        activity = Robolectric.buildActivity(OtherImageFeaturesActivity.class).setup().get();
        // The screen makes its twelve thumbnails in the background, and tests index them and the
        // filter row by position, so all twelve must exist first.
        idleUntil(() -> activity.thumbnails.size() == 12);
    }

    /**
     * Returns the documents-folder entries whose whole name matches the regular expression; for
     * example "IMG_\\d+\\.jpg" matches IMG_17.jpg but not IMG_PDF_17.jpg.
     */
    private File[] saved(String pattern) {
        return docsDir().listFiles((dir, name) -> name.matches(pattern));
    }

    /**
     * A screen whose background steps wait in a queue until runQueued, as on a busy device.
     */
    private final List<Runnable> queued = new ArrayList<>();

    /**
     * Every AsyncTask the new screen submits is appended to queued instead of running, so its
     * background work waits for runQueued.
     */
    private OtherImageFeaturesActivity openWithQueuedSteps() {
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        return Robolectric.buildActivity(OtherImageFeaturesActivity.class).setup().get();
    }

    /**
     * Runs queued steps oldest first and idles the main looper after each, so each step's posted
     * results land before the next one runs. The list is rechecked on every turn because a step
     * can queue another.
     */
    private void runQueued() {
        while (!queued.isEmpty()) {
            queued.remove(0).run();
            idleFor(10);
        }
    }

    /**
     * The saved toast comes before the list screen is started, and other activities may be started
     * first, so started intents are popped until the one for SavedDocumentsActivity.
     */
    private void waitForTheList() {
        idleUntil(() -> "Saved Successfully".equals(ShadowToast.getTextOfLatestToast()));
        Intent list = shadowOf(activity).getNextStartedActivity();
        while (!SavedDocumentsActivity.class.getName().equals(list.getComponent().getClassName())) {
            list = shadowOf(activity).getNextStartedActivity();
        }
    }

    /**
     * Reads the bytes as ISO-8859-1 so that each byte becomes one character and binary streams
     * survive the conversion. It then checks the header, a page box equal to the bitmap size in
     * pixels, a single page and the end-of-file marker.
     */
    private static void assertPdfOfOnePage(File pdf, int width, int height) throws IOException {
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        assertTrue(text.contains("/MediaBox [0 0 " + width + " " + height + "]"));
        assertTrue(text.contains("/Count 1"));
        assertTrue(text.trim().endsWith("%%EOF"));
    }

    @Test
    public void choosingAFilterShowsTheFilteredPage() {
        RecyclerView row = activity.findViewById(R.id.horizontalRecycleview);
        assertEquals(12, row.getAdapter().getItemCount());
        // Scrolling first lays out position 7, so findViewByPosition returns a view to click.
        row.scrollToPosition(7);
        idleFor(10);
        row.getLayoutManager().findViewByPosition(7).performClick();

        assertEquals(7, ScanActivity.scanFlag);
        // The test expects thumbnail 7 to match PhotoProcessing filter 5 applied to a mutable
        // RGB_565 copy of the page. The next assertion shows that the filter really changed the
        // pixel, so the match is not just the unfiltered page.
        Bitmap expected = PhotoProcessing.filterPhoto(ScanActivity.scannedBitmap.copy(Bitmap.Config.RGB_565, true), 5);
        assertEquals(expected.getPixel(30, 20), OtherImageFeaturesActivity.resultBitmap.getPixel(30, 20));
        assertNotEquals(ScanActivity.scannedBitmap.getPixel(30, 20), OtherImageFeaturesActivity.resultBitmap.getPixel(30, 20));
    }

    @Test
    public void thumbnailsMadeAfterTheRowIsShownAppearInIt() {
        OtherImageFeaturesActivity late = openWithQueuedSteps();
        // The row is fetched before the queued thumbnail steps run, so its adapter exists before
        // any thumbnail does and has to pick each one up later.
        RecyclerView row = late.findViewById(R.id.horizontalRecycleview);
        runQueued();
        idleFor(10);
        ImageView icon = row.getLayoutManager().findViewByPosition(0).findViewById(R.id.filterIcon);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(late.thumbnails.get(0), ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    @Test
    public void eachFilterCodeGivesTheFilterOfItsThumbnail() {
        Set<Integer> colours = new HashSet<>();
        // Each code must give the same colour as its own thumbnail, and the final count of twelve
        // distinct colours shows that no two codes share a filter.
        for (int code = 0; code < 12; code++) {
            ScanActivity.scanFlag = code;
            activity.applyFilter();
            int shown = OtherImageFeaturesActivity.resultBitmap.getPixel(40, 20);
            assertEquals("code " + code, activity.thumbnails.get(code).getPixel(150, 100), shown);
            colours.add(shown);
        }
        assertEquals(12, colours.size());
    }

    @Test
    public void flipAndRotateTurnThePageAndKeepTheFilter() {
        ScanActivity.scanFlag = 2;
        // After the flip, the last colour passed to picture is found at x 55, near the right edge
        // of the 60-pixel page.
        activity.findViewById(R.id.flip).performClick();
        assertEquals(0xFF20A060, ScanActivity.scannedBitmap.getPixel(55, 20));
        activity.findViewById(R.id.rotate).performClick();
        assertEquals(40, ScanActivity.scannedBitmap.getWidth());
        assertEquals(60, ScanActivity.scannedBitmap.getHeight());

        // Rotation turns 60 by 40 into 40 by 60. The result is 40 wide and matches filter 6 on the
        // turned page, so flag 2 is applied again after each turn.
        Bitmap expected = PhotoProcessing.filterPhoto(ScanActivity.scannedBitmap.copy(Bitmap.Config.RGB_565, true), 6);
        assertEquals(40, OtherImageFeaturesActivity.resultBitmap.getWidth());
        assertEquals(expected.getPixel(20, 30), OtherImageFeaturesActivity.resultBitmap.getPixel(20, 30));
    }

    @Test
    public void doneSavesAsAnImageThenTheListShowsIt() {
        activity.findViewById(R.id.cropDone).performClick();
        Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.imageButton).performClick();
        waitForTheList();

        // The image save writes exactly one IMG_<digits>.jpg and no PDF, and a newly opened list
        // shows that file as its only document.
        File[] images = saved("IMG_\\d+\\.jpg");
        assertEquals(1, images.length);
        assertEquals(0, saved(".*\\.pdf").length);
        SavedDocumentsActivity list = Robolectric.buildActivity(SavedDocumentsActivity.class).setup().get();
        idleUntil(() -> list.docs != null && list.docs.size() == 1);
        assertEquals(images[0].getAbsolutePath(), list.docs.get(0).getFilePath());
    }

    @Test
    public void theChosenImageIsSavedWhenTheSheetClosesBeforeTheSave() {
        OtherImageFeaturesActivity busy = openWithQueuedSteps();
        // The first drain builds the thumbnails. The save started from the sheet then waits in the
        // queue while idleFor lets the sheet close, and only the second drain writes the file.
        runQueued();
        busy.findViewById(R.id.cropDone).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.imageButton).performClick();
        idleFor(10);
        runQueued();

        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved("IMG_\\d+\\.jpg").length);
    }

    @Test
    public void aSaveThatCannotWriteSaysSoAndStays() throws IOException {
        File docs = docsDir();
        // An ordinary file placed where the documents folder should be makes the save unable to
        // write.
        docs.delete();
        assertTrue(docs.createNewFile());
        activity.findViewById(R.id.cropDone).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.imageButton).performClick();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Save failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // On failure the screen shows "Save failed", starts nothing and stays open.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void doneSavesAsAPdfWithItsPreview() throws IOException {
        activity.findViewById(R.id.cropDone).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.pdf).performClick();
        waitForTheList();

        // The PDF is named <digits>.pdf and its preview IMG_PDF_<same digits>.jpg. Its page is 60
        // by 40, the size of the scanned bitmap.
        File[] pdfs = saved("\\d+\\.pdf");
        assertEquals(1, pdfs.length);
        assertPdfOfOnePage(pdfs[0], 60, 40);
        String t = pdfs[0].getName().replace(".pdf", "");
        assertTrue(new File(docsDir(), "IMG_PDF_" + t + ".jpg").length() > 0);
    }

    @Test
    public void theMenusSaveWritesThePdfAsTheSheetDoes() throws IOException {
        // The menu's save item must give the same single PDF and preview as the sheet's PDF
        // button.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitForTheList();

        File[] pdfs = saved("\\d+\\.pdf");
        assertEquals(1, pdfs.length);
        assertPdfOfOnePage(pdfs[0], 60, 40);
        assertEquals(1, saved("IMG_PDF_\\d+\\.jpg").length);
    }

    @Test
    public void backResetsTheFilterAndNoScanAsksToTryAgain() {
        ScanActivity.scanFlag = 5;
        // Back clears the static filter flag, so the next page starts unfiltered, and closes the
        // screen.
        activity.onBackPressed();
        assertEquals(0, ScanActivity.scanFlag);
        assertTrue(activity.isFinishing());

        // With no scanned page, the screen says "Try again", goes back to ScanActivity and
        // finishes.
        ScanActivity.scannedBitmap = null;
        OtherImageFeaturesActivity empty = Robolectric.buildActivity(OtherImageFeaturesActivity.class).setup().get();
        assertEquals("Try again", ShadowToast.getTextOfLatestToast());
        Intent again = shadowOf(empty).getNextStartedActivity();
        while (!ScanActivity.class.getName().equals(again.getComponent().getClassName())) {
            again = shadowOf(empty).getNextStartedActivity();
        }
        assertTrue(empty.isFinishing());
    }
}
