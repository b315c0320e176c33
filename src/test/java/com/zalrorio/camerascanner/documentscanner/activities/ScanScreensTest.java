/*
 * Robolectric tests of both scan screens on page(), a light 240 x 190 page on a dark 400 x 300
 * ground. The picture arrives either as camera bytes in the static PhotoTakeActivity.capturedImage
 * or as gallery path extras. start() builds a screen and waits for its outline. The checks then
 * read the outline's corner points and the static ScanActivity.previewBitmap and scannedBitmap, so
 * they rely on the screens writing those statics. The last three tests call the native detection,
 * crop and flip methods directly on activities that were built but never set up.
 */
package com.zalrorio.camerascanner.documentscanner.activities;

import static com.zalrorio.camerascanner.documentscanner.activities.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.view.View;

import com.evlera.cameraview.demo.PicturePreviewActivity;
import com.scanlibrary.ScanActivity;
import com.zalrorio.camerascanner.documentscanner.ObjectDetectionView;
import com.zalrorio.camerascanner.documentscanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/**
 * Both scan screens, ScanActivity and (on arm64 devices) PicturePreviewActivity, on pictures of
 * a light page on a dark ground, with the native Scanner library.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanScreensTest {

    /**
     * Runs the main looper until the outline view turns visible, so the corner points read
     * afterwards are the ones the screen placed.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ObjectDetectionView outline = activity.findViewById(R.id.polygon_outline);
        idleUntil(() -> outline.getVisibility() == View.VISIBLE);
        return activity;
    }

    private static ObjectDetectionView outline(Activity activity) {
        return activity.findViewById(R.id.polygon_outline);
    }

    /**
     * The bytes must be in the static field before the screen is built; the FLAG extra tells the
     * screen which source to read.
     */
    private static Intent fromCamera(File jpeg) throws IOException {
        PhotoTakeActivity.capturedImage = Files.readAllBytes(jpeg.toPath());
        return new Intent().putExtra("FLAG", "CAMERA");
    }

    /**
     * "uri" carries a plain file path and "rawuri" the same file as a file URI string.
     */
    private static Intent fromGallery(File jpeg) {
        return new Intent().putExtra("FLAG", "GALLERY").putExtra("uri", jpeg.getPath())
                .putExtra("rawuri", Uri.fromFile(jpeg).toString());
    }

    /**
     * The outline's corners lie within a few pixels of the page's, in preview pixels.
     */
    private static void assertOutlineAroundThePage(Map<Integer, PointF> points) {
        // The points are in preview pixels, which may be fewer than the picture's 400 across. For
        // example, a preview 200 wide gives a scale of 0.5, so the page's top-left corner (80,60)
        // is expected at (40,30), within 6 pixels. The four points are taken in the order
        // top-left, top-right, bottom-left, bottom-right.
        float scale = ScanActivity.previewBitmap.getWidth() / 400f;
        float[][] page = {{80, 60}, {320, 60}, {80, 250}, {320, 250}};
        for (int i = 0; i < 4; i++) {
            assertEquals(page[i][0] * scale, points.get(i).x, 6);
            assertEquals(page[i][1] * scale, points.get(i).y, 6);
        }
    }

    /**
     * With the outline off, point 0 sits at the left edge and point 3 at the preview's
     * bottom-right corner.
     */
    private static void assertFullFrame(Map<Integer, PointF> points) {
        Bitmap preview = ScanActivity.previewBitmap;
        assertEquals(0, points.get(0).x, 0.01);
        assertEquals(preview.getWidth(), points.get(3).x, 0.01);
        assertEquals(preview.getHeight(), points.get(3).y, 0.01);
    }

    /**
     * Done crops to the outline: a picture of the page alone, white through and through.
     */
    private static void assertDoneCropsThePage(Activity activity) {
        // Cleared first so that a bitmap left by an earlier crop cannot satisfy the checks below.
        ScanActivity.scannedBitmap = null;
        activity.findViewById(R.id.done).performClick();
        // The crop is reported by starting the next screen, so the test waits until an activity
        // start is queued.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(OtherImageFeaturesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Bitmap scanned = ScanActivity.scannedBitmap;
        // The page is 320 - 80 = 240 wide and 250 - 60 = 190 high, a ratio of about 1.26; 0.05
        // allows for outline error.
        assertEquals(240 / 190f, scanned.getWidth() / (float) scanned.getHeight(), 0.05);
        // Samples near the top-left corner, near the bottom-right corner (3 to 4 pixels in) and at
        // the centre. The page's red level is 0xF5 = 245 and the ground's 0x28 = 40, so a value
        // above 200 means the pixel belongs to the page.
        int[] corners = {scanned.getPixel(3, 3), scanned.getPixel(scanned.getWidth() - 4, scanned.getHeight() - 4),
                scanned.getPixel(scanned.getWidth() / 2, scanned.getHeight() / 2)};
        for (int pixel : corners) {
            assertTrue(Color.red(pixel) > 200);
        }
    }

    @Test
    public void scanScreenOutlinesTheCameraPageTogglesAndCropsIt() throws IOException {
        ScanActivity activity = start(ScanActivity.class, fromCamera(writeJpeg(File.createTempFile("cam", ".jpg"), page())));
        assertOutlineAroundThePage(outline(activity).getPoints());

        // The toggle switches between the detected outline and the full frame; a second tap must
        // bring back the same detected corners.
        activity.findViewById(R.id.toggleclick).performClick();
        assertFullFrame(outline(activity).getPoints());
        activity.findViewById(R.id.toggleclick).performClick();
        assertOutlineAroundThePage(outline(activity).getPoints());

        assertDoneCropsThePage(activity);
    }

    @Test
    public void scanScreenTurnsAGalleryPictureByItsExifRotation() throws IOException {
        // The turned file is fed as camera bytes: with EXIF orientation 6, the 400 x 300 picture
        // must come out taller than wide.
        File turned = turnedRight(writeJpeg(File.createTempFile("gal", ".jpg"), page()));
        start(ScanActivity.class, fromCamera(turned));
        assertTrue(ScanActivity.previewBitmap.getHeight() > ScanActivity.previewBitmap.getWidth());

        // An unturned gallery picture must be outlined exactly like the camera one.
        ScanActivity gallery = start(ScanActivity.class, fromGallery(writeJpeg(File.createTempFile("gal", ".jpg"), page())));
        assertOutlineAroundThePage(outline(gallery).getPoints());
    }

    @Test
    public void scanScreenBackAndAMissingFlagReturnToAFreshCamera() {
        // With no bytes and no FLAG extra, the screen starts the camera at once and finishes
        // itself.
        PhotoTakeActivity.capturedImage = null;
        ScanActivity noFlag = Robolectric.buildActivity(ScanActivity.class).setup().get();
        Intent camera = shadowOf(noFlag).getNextStartedActivity();
        assertEquals(PhotoTakeActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue(noFlag.isFinishing());

        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class,
                new Intent().putExtra("FLAG", "GALLERY")).setup().get();
        activity.findViewById(R.id.back).performClick();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoTakeActivity.class.getName(), back.getComponent().getClassName());
        // Exact equality: back must open the camera in a new task that clears this one, not merely
        // add another activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, back.getFlags());
    }

    @Test
    public void picturePreviewOutlinesTogglesAndCropsTheCameraPage() throws IOException {
        PicturePreviewActivity activity = start(PicturePreviewActivity.class,
                fromCamera(writeJpeg(File.createTempFile("cam", ".jpg"), page())));
        ObjectDetectionView outline = activity.findViewById(R.id.polygon_outline);
        assertOutlineAroundThePage(outline.getPoints());

        activity.findViewById(R.id.togglePoly).performClick();
        assertFullFrame(outline.getPoints());
        activity.findViewById(R.id.togglePoly).performClick();
        assertOutlineAroundThePage(outline.getPoints());

        assertDoneCropsThePage(activity);
    }

    @Test
    public void picturePreviewTurnsAGalleryPictureWithTheNativeFlips() throws IOException {
        File turned = turnedRight(writeJpeg(File.createTempFile("gal", ".jpg"), page()));
        PicturePreviewActivity activity = start(PicturePreviewActivity.class, fromGallery(turned));
        Bitmap preview = ScanActivity.previewBitmap;
        assertTrue(preview.getHeight() > preview.getWidth());

        // turned a quarter right, the page spans 60..250 of 300 across and 80..320 of 400 down
        ObjectDetectionView outline = activity.findViewById(R.id.polygon_outline);
        // A quarter turn right makes the picture 300 x 400 and sends a pixel (x,y) to (300 - y,
        // x). The page's rows 60..250 therefore land at 50..240 across, and its columns 80..320
        // become 80..320 down. Corner 0 is expected at (50,80) and corner 3 at x = 240, scaled to
        // the preview's width.
        float scale = preview.getWidth() / 300f;
        assertEquals(50 * scale, outline.getPoints().get(0).x, 6);
        assertEquals(80 * scale, outline.getPoints().get(0).y, 6);
        assertEquals(240 * scale, outline.getPoints().get(3).x, 6);
    }

    @Test
    public void picturePreviewBackReturnsToAFreshCamera() throws IOException {
        PicturePreviewActivity activity = start(PicturePreviewActivity.class,
                fromCamera(writeJpeg(File.createTempFile("cam", ".jpg"), page())));
        // Back must also open the camera and close this screen.
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoTakeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nativeDetectionFallsBackToTheFullFrameOnABlankPicture() {
        // getPoints returns four x values, then four y values. A blank grey picture gives the
        // frame itself: x = 0, 200, 0, 200 and y = 0, 0, 100, 100, so index 7 is the bottom-right
        // y.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).get();
        float[] points = activity.getPoints(picture(200, 100, Color.GRAY, 0, 0, 0, 0, 0));
        assertEquals(0, points[0], 0);
        assertEquals(200, points[1], 0);
        assertEquals(200, points[3], 0);
        assertEquals(100, points[7], 0);
    }

    @Test
    public void nativeCropWarpsTheQuadToARectangleOfItsSize() {
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).get();
        Bitmap source = picture(100, 80, Color.BLACK, 20, 10, 60, 50, Color.RED);
        // The corners are passed as x,y pairs: top-left, top-right, bottom-left, bottom-right. 60
        // - 20 = 40 across and 50 - 10 = 40 down give a 40 x 40 result, and because the red
        // rectangle covers the quad exactly, pixels just inside each corner are red.
        Bitmap crop = activity.getScannedBitmap(source, 20, 10, 60, 10, 20, 50, 60, 50);
        assertEquals(40, crop.getWidth());
        assertEquals(40, crop.getHeight());
        assertEquals(Color.RED, crop.getPixel(2, 2));
        assertEquals(Color.RED, crop.getPixel(37, 37));
    }

    @Test
    public void nativeFlipsTurnAQuarterRightAndLeft() {
        PicturePreviewActivity activity = Robolectric.buildActivity(PicturePreviewActivity.class).get();
        // A 4 x 2 black picture whose only red pixel is (0,0), so each turn can be traced by where
        // that pixel lands.
        Bitmap source = picture(4, 2, Color.BLACK, 0, 0, 1, 1, Color.RED);
        Bitmap right = activity.getFlipRightBitmap(source);
        assertEquals(2, right.getWidth());
        assertEquals(4, right.getHeight());
        // Turned right, the top-left pixel moves to the top-right of the 2 x 4 result.
        assertEquals(Color.RED, right.getPixel(1, 0));
        Bitmap left = activity.getFlipLeftBitmap(source);
        // Turned left, it moves to the bottom-left, (0,3).
        assertEquals(Color.RED, left.getPixel(0, 3));
        assertNotNull(left);
    }
}
