/*
 * Robolectric tests of the saved-image screen: setUp grants storage and camera permission, clears
 * FileProvider's cached roots, writes a 60 x 40 JPEG into the app's document folder and starts the
 * screen with that path under both extras. Each test taps one control and checks what follows. For
 * viewing and sharing, that is the started intent. For saving and deleting, the file system is
 * checked after a confirmation sheet, which confirm() accepts.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import static com.zalrorio.camerascanner.documentscanner.activities.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.zalrorio.camerascanner.documentscanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SavedImageViewActivityTest {
    private File image;
    private SavedImageViewActivity activity;

    @Before
    public void setUp() throws IOException {
        grantStorageAndCamera();
        // The share test builds a content URI for a file in this test's storage folder, so roots
        // cached by an earlier test must not be reused.
        forgetFileProviderRoots();
        // White 60 x 40 with a red square from (10,10) to (30,30); only its 3:2 shape is checked
        // later.
        image = writeJpeg(new File(docsDir(), "IMG_5.jpg"), picture(60, 40, Color.WHITE, 10, 10, 30, 30, Color.RED));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SavedImageViewActivity.class)
                .putExtra("imgPath", image.getAbsolutePath())
                .putExtra("imgPathG", image.getAbsolutePath());
        activity = Robolectric.buildActivity(SavedImageViewActivity.class, intent).setup().get();
    }

    /**
     * Needs a dialog already shown; taps its textview2 option and checks that the sheet closed,
     * which is how save and delete are confirmed.
     */
    private void confirm() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.textview2).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void showsTheImageAndOpensTheOcrCropOnIt() {
        ImageView view = activity.findViewById(R.id.fullImg);
        // The image is set on the view asynchronously, so the main looper runs until a drawable
        // appears.
        idleUntil(() -> view.getDrawable() != null);
        // 60 / 40 = 1.5; the 0.02 margin allows for the drawable being scaled when decoded.
        assertEquals(1.5, view.getDrawable().getIntrinsicWidth() / (double) view.getDrawable().getIntrinsicHeight(), 0.02);

        activity.findViewById(R.id.imgViewOcr).performClick();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectionTextPortionActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(image).toString(), crop.getStringExtra("com.ltapps.textscanner.message"));
    }

    @Test
    public void sharesTheFileAsAContentUri() {
        activity.findViewById(R.id.shareTxt).performClick();
        // The started activity is a chooser; the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the authority is checked: the file must go out through the app's FileProvider, not
        // as a file URI.
        assertEquals("camscanner.documentscanner.pdfreader.provider", uri.getAuthority());
    }

    @Test
    public void savesACopyToTheGalleryAfterConfirmation() {
        activity.findViewById(R.id.saveTxt).performClick();
        confirm();
        // The copy keeps the file name under Pictures/DocsScanner; equal lengths show the bytes
        // were copied whole.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DocsScanner/IMG_5.jpg");
        assertEquals(image.length(), copy.length());
        assertEquals("Pic saved in gallery!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesTheFileAfterConfirmationAndReturnsToTheList() {
        activity.findViewById(R.id.deleteTxt).performClick();
        // Tapping delete alone removes nothing; the file goes only after confirmation.
        assertTrue(image.exists());
        confirm();
        assertFalse(image.exists());
        assertEquals(SavedDocumentsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
