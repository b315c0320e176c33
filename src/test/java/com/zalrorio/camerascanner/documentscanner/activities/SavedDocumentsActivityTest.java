/*
 * Robolectric tests for the saved-documents list: loading, selection with share, save and delete,
 * opening items, the settings panel, the rating and exit prompts on back, and the camera button
 * with its permission path. putDocuments writes one document of each kind into the documents
 * folder, using the naming the list relies on: IMG_<n>.jpg for images, <n>.pdf with preview
 * IMG_PDF_<n>.jpg, and <n>.txt with preview IMG_TXT_<n>.jpg. start waits until loading has
 * finished and every row is laid out, so rows can be pressed and read by position. Results are
 * checked through started intents, toasts, dialogs and files on disk.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import static com.zalrorio.camerascanner.documentscanner.activities.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hsalf.smilerating.SmileRating;
import com.zalrorio.camerascanner.documentscanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SavedDocumentsActivityTest {
    private File image;
    private File pdf;
    private File pdfPreview;
    private File text;
    private File textPreview;

    @Before
    public void setUp() {
        grantStorageAndCamera();
        forgetFileProviderRoots();
    }

    /**
     * The PDF and text bodies are minimal, because the list only needs the files and their
     * previews to exist.
     */
    private void putDocuments() throws IOException {
        File dir = docsDir();
        image = writeJpeg(new File(dir, "IMG_1.jpg"), picture(40, 30, Color.WHITE, 5, 5, 20, 20, Color.BLUE));
        pdf = new File(dir, "2.pdf");
        try (FileWriter w = new FileWriter(pdf)) {
            w.write("%PDF-1.4\n");
        }
        pdfPreview = writeJpeg(new File(dir, "IMG_PDF_2.jpg"), picture(40, 30, Color.WHITE, 0, 0, 0, 0, 0));
        text = new File(dir, "3.txt");
        try (FileWriter w = new FileWriter(text)) {
            w.write("hello");
        }
        textPreview = writeJpeg(new File(dir, "IMG_TXT_3.jpg"), picture(40, 30, Color.WHITE, 0, 0, 0, 0, 0));
    }

    /**
     * Loading counts as done when docs is set and the progress dialog is hidden, and then either
     * the empty layout is visible or the list has an adapter. The second wait needs one laid-out
     * child per document, since rows are found by position.
     */
    private SavedDocumentsActivity start(Intent intent) {
        SavedDocumentsActivity activity = Robolectric.buildActivity(SavedDocumentsActivity.class, intent).setup().get();
        idleUntil(() -> activity.docs != null && !activity.progressDialog.isShowing()
                && (activity.docs.isEmpty() ? activity.emptyGalleryLayout.getVisibility() == View.VISIBLE
                : activity.imagesRecyclerView.getAdapter() != null));
        idleUntil(() -> activity.docs.isEmpty() || activity.imagesRecyclerView.getChildCount() == activity.docs.size());
        return activity;
    }

    private SavedDocumentsActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), SavedDocumentsActivity.class));
    }

    /**
     * Returns the row's tag text, or "" when the tag is not visible, so an untagged image reads as
     * "".
     */
    private static String tag(SavedDocumentsActivity activity, int position) {
        View row = activity.imagesRecyclerView.getLayoutManager().findViewByPosition(position);
        TextView tag = row.findViewById(R.id.tagText);
        return tag.getVisibility() == View.VISIBLE ? tag.getText().toString() : "";
    }

    @Test
    public void startListsImagesThenPdfsThenTextsWithTheirTagsAndPreviews() throws IOException {
        putDocuments();
        SavedDocumentsActivity activity = start();

        assertEquals(3, activity.docs.size());
        assertEquals(image.getAbsolutePath(), activity.docs.get(0).getFilePath());
        assertEquals(pdf.getAbsolutePath(), activity.docs.get(1).getFilePath());
        assertEquals("file://" + pdfPreview.getPath(), activity.docs.get(1).getImagePath());
        assertEquals(text.getAbsolutePath(), activity.docs.get(2).getFilePath());
        assertEquals(textPreview.getPath(), activity.docs.get(2).getPreviewPath());
        assertEquals("", tag(activity, 0));
        assertEquals("PDF", tag(activity, 1));
        assertEquals("Text", tag(activity, 2));
        File english = new File(SavedDocumentsActivity.DATA_DIR + "tessdata", "eng.traineddata");
        // The list also writes English OCR data under DATA_DIR/tessdata, and the test waits until
        // that file reaches the exact length it expects and the progress dialog has closed.
        idleUntil(() -> english.length() == 4113088 && !activity.progressDialog.isShowing());
    }

    @Test
    public void startWithNoDocumentShowsTheEmptyGallery() {
        SavedDocumentsActivity activity = start();

        // With no documents, the list still creates the documents folder, shows the empty layout
        // and hides the list.
        assertTrue(docsDir().isDirectory());
        assertEquals(View.VISIBLE, activity.emptyGalleryLayout.getVisibility());
        assertEquals(View.INVISIBLE, activity.imagesRecyclerView.getVisibility());
    }

    @Test
    public void longPressSelectsAndSharesTheSelectedFilesAsContentUris() throws IOException {
        putDocuments();
        SavedDocumentsActivity activity = start();

        // A long press starts selection mode and selects that row, and a tap in selection mode
        // toggles a row, so tapping 2 and then 0 leaves only the text file selected.
        longPressItem(activity.imagesRecyclerView, 0);
        assertTrue(activity.selectionMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shareTxt).getVisibility());
        tapItem(activity.imagesRecyclerView, 2);
        tapItem(activity.imagesRecyclerView, 0);
        assertFalse(activity.docs.get(0).isSelected());
        assertTrue(activity.docs.get(2).isSelected());

        activity.shareText.performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser wrapping an ACTION_SEND_MULTIPLE intent with one content
        // Uri per selected file, here only 3.txt.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("camscanner.documentscanner.pdfreader.provider", uris.get(0).getAuthority());
        assertTrue(uris.get(0).getPath().endsWith("3.txt"));
    }

    @Test
    public void saveCopiesTheSelectedNonPdfFilesToTheGallery() throws IOException {
        putDocuments();
        SavedDocumentsActivity activity = start();

        longPressItem(activity.imagesRecyclerView, 0);
        activity.saveText.performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        // Saving copies the selected file at full length into the public Pictures folder under
        // DocsScanner, shows a toast and ends selection mode.
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DocsScanner");
        assertEquals(image.length(), new File(gallery, "IMG_1.jpg").length());
        assertEquals("Pic saved in gallery successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.selectionMode);

        // A selected PDF is not copied. showedToast checks every toast shown, not only the latest
        // one.
        longPressItem(activity.imagesRecyclerView, 1);
        activity.saveText.performClick();
        idleUntil(() -> ShadowToast.showedToast("Gallery not show PDF files!"));
        assertFalse(new File(gallery, "2.pdf").exists());
    }

    @Test
    public void deleteAsksThenRemovesTheFilesAndTheirPreviews() throws IOException {
        putDocuments();
        SavedDocumentsActivity activity = start();

        // Long-pressing the PDF and tapping the text selects those two, and nothing is removed
        // until the dialog's positive button is pressed.
        longPressItem(activity.imagesRecyclerView, 1);
        tapItem(activity.imagesRecyclerView, 2);
        activity.deleteText.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(image.exists() && pdf.exists());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> activity.docs.size() == 1);

        // Each deleted document takes its preview image with it and the image stays. Selection
        // mode ends, and the toast counts the two removed files.
        assertFalse(pdf.exists() || pdfPreview.exists() || text.exists() || textPreview.exists());
        assertTrue(image.exists());
        assertFalse(activity.selectionMode);
        assertEquals("2 pictures deleted successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteWithNothingSelectedSaysSo() throws IOException {
        putDocuments();
        SavedDocumentsActivity activity = start();

        longPressItem(activity.imagesRecyclerView, 0);
        // The second tap clears the only selection, so selection mode stays on with nothing
        // selected.
        tapItem(activity.imagesRecyclerView, 0);
        activity.deleteText.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.getLatestToast() != null);

        // Confirming with nothing selected deletes nothing, keeps all three documents and stays in
        // selection mode.
        assertEquals("select at least one pic!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.selectionMode);
        assertEquals(3, activity.docs.size());
    }

    @Test
    public void tappingAnImageOpensTheViewerAndAPdfOrTextAChooser() throws IOException {
        putDocuments();
        SavedDocumentsActivity activity = start();

        // PDFs and texts open through a chooser around ACTION_VIEW, with an application/pdf or
        // text/plain type. The Uri comes from the app's own provider authority, which differs from
        // the one used for sharing.
        tapItem(activity.imagesRecyclerView, 1);
        Intent pdfChooser = shadowOf(activity).getNextStartedActivity();
        Intent view = pdfChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.zalrorio.camerascanner.documentscanner.provider", view.getData().getAuthority());

        tapItem(activity.imagesRecyclerView, 2);
        Intent textView = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", textView.getType());

        // Tapping an image opens SavedImageViewActivity with the same absolute path in imgPath and
        // imgPathG, and closes the list.
        tapItem(activity.imagesRecyclerView, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(SavedImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(image.getAbsolutePath(), viewer.getStringExtra("imgPath"));
        assertEquals(image.getAbsolutePath(), viewer.getStringExtra("imgPathG"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsPanelOpensLanguagesAndStoresTheOcrTime() {
        Intent fromLanguages = new Intent(RuntimeEnvironment.getApplication(), SavedDocumentsActivity.class)
                .putExtra("SENDER", "LanguagesActivity");
        SavedDocumentsActivity activity = start(fromLanguages);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_container).getVisibility());

        activity.findViewById(R.id.timeLl).performClick();
        android.app.AlertDialog times = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the time list is shown as "2 minutes" and stored as 120000, which is 2 × 60 ×
        // 1000 milliseconds.
        shadowOf(times).clickOnItem(3);
        times.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertEquals("2 minutes", ((TextView) activity.findViewById(R.id.scannerTime)).getText().toString());
        assertEquals(120000, activity.prefs.getInt(SavedDocumentsActivity.PREF_OCR_TIME));

        // The language row opens AvailableLanguagesActivity and closes the list.
        activity.findViewById(R.id.languageLl).performClick();
        assertEquals(AvailableLanguagesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A later start shows the stored time again, and without the SENDER extra the settings
        // panel is gone.
        SavedDocumentsActivity next = start();
        assertEquals("2 minutes", ((TextView) next.findViewById(R.id.scannerTime)).getText().toString());
        assertEquals(View.GONE, next.findViewById(R.id.settings_container).getVisibility());
    }

    @Test
    public void backAsksForARatingUntilGivenThenConfirmsTheExit() {
        SavedDocumentsActivity activity = start();

        // The first back shows the rating dialog. Pressing yes without a rating keeps the dialog
        // open and animates the ratefirst view.
        activity.onBackPressed();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.yesbutton).performClick();
        assertTrue(rating.isShowing());
        assertNotNull(rating.findViewById(R.id.ratefirst).getAnimation());

        SmileRating smiles = rating.findViewById(R.id.smile_rating);
        // Under Robolectric the smile view may have no size, so it is given 500 by 64 for the
        // touch at x 350 to land inside it.
        if (smiles.getWidth() == 0) {
            smiles.layout(0, 0, 500, 64);
        }
        smiles.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 350, 30, 0));
        // With a rating chosen, yes closes the dialog and opens the store page, whose URI ends in
        // id=<package name>.
        rating.findViewById(R.id.yesbutton).performClick();
        assertFalse(rating.isShowing());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().endsWith("id=" + activity.getPackageName()));

        // Once the rating is done, back asks for exit confirmation, and yes finishes the list.
        activity.onBackPressed();
        android.app.AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noRatingStillEndsTheRatingPrompt() {
        SavedDocumentsActivity activity = start();

        activity.onBackPressed();
        // Answering no also ends the rating prompt, so the next back goes straight to the exit
        // question.
        ShadowDialog.getLatestDialog().findViewById(R.id.nobutton).performClick();
        activity.onBackPressed();

        assertEquals("Are you sure you want to exit?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cameraButtonOpensTheCameraWithPermissionsAndTheSettingsDialogWithout() {
        SavedDocumentsActivity activity = start();
        // With camera permission granted, the button opens PhotoTakeActivity.
        activity.startCamButton.performClick();
        assertEquals(PhotoTakeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After CAMERA is denied for the app, a new list requests permissions when the button is
        // pressed.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        SavedDocumentsActivity refused = start();
        refused.startCamButton.performClick();
        assertNotNull(shadowOf(refused).getLastRequestedPermission());
        // The result grants the first permission (0 is PERMISSION_GRANTED) and refuses the second
        // (-1 is PERMISSION_DENIED), which brings up the dialog that leads to settings.
        refused.onRequestPermissionsResult(1, refused.permissions, new int[]{0, -1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
        Intent settings = shadowOf(refused).getNextStartedActivity();
        // Other intents may be started first, so they are popped until the app-details settings
        // one, whose data names this package.
        while (!android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(refused).getNextStartedActivity();
        }
        assertEquals(refused.getPackageName(), settings.getData().getSchemeSpecificPart());
    }
}
