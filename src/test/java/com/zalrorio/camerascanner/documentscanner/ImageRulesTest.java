/*
 * Runs under Robolectric so Android graphics, Uri and EXIF classes work on the JVM. Each test
 * drives one helper with hand-worked inputs: corner ordering and shape checks on
 * ObjectDetectionView, the threshold on a two-level picture, EXIF rotation through every entry
 * point of ExifHelper, and BitmapScaler in a tall and a wide box.
 */
package com.zalrorio.camerascanner.documentscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the scan and OCR screens rest on: the outline's corners, the black-and-white
 * threshold, the EXIF rotation and fitting a picture in a box.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    /**
     * Takes consecutive x, y pairs and keys them 0, 1, 2 and so on; a trailing odd value is
     * dropped.
     */
    private static Map<Integer, PointF> corners(float... xy) {
        Map<Integer, PointF> map = new HashMap<>();
        for (int i = 0; i < xy.length / 2; i++) {
            map.put(i, new PointF(xy[2 * i], xy[2 * i + 1]));
        }
        return map;
    }

    @Test
    public void outlineOrdersFourCornersAndTellsValidFromCrossedOrDegenerate() {
        ObjectDetectionView view = new ObjectDetectionView(RuntimeEnvironment.getApplication(), null);
        List<PointF> shuffled = Arrays.asList(new PointF(95, 80), new PointF(10, 5), new PointF(5, 90), new PointF(90, 10));
        Map<Integer, PointF> ordered = view.getOrderedPoints(shuffled);
        // assertSame checks identity: getOrderedPoints returns the very PointF objects it was
        // given, not copies.
        assertSame(shuffled.get(1), ordered.get(0));
        assertSame(shuffled.get(3), ordered.get(1));
        assertSame(shuffled.get(2), ordered.get(2));
        assertSame(shuffled.get(0), ordered.get(3));
        assertTrue(view.isValidShape(ordered));

        // Keys 2 and 3 swapped relative to the valid layout, so the ring 0, 1, 3, 2 runs (10,5),
        // (90,10), (5,90), (95,80) and its edges cross.
        assertFalse("crossed", view.isValidShape(corners(10, 5, 90, 10, 95, 80, 5, 90)));
        // Top-right and bottom-left swapped: the ring goes counter-clockwise, so every cross
        // product is negative.
        assertFalse("turned over", view.isValidShape(corners(10, 5, 5, 90, 90, 10, 95, 80)));
        // Only two distinct points, so every cross product is 0 and fails the threshold.
        assertFalse("degenerate", view.isValidShape(corners(0, 0, 50, 0, 0, 0, 50, 0)));
        // Three corners fail the size check before any geometry is done.
        assertFalse("three corners", view.isValidShape(corners(0, 0, 50, 0, 0, 50)));
    }

    @Test
    public void thresholdSplitsATwoTonePicture() {
        // 300 pixels at 40 and 700 at 210; the sweep returns 40, and the test accepts any level
        // that separates the two.
        byte[] grey = new byte[1000];
        Arrays.fill(grey, 0, 300, (byte) 40);
        Arrays.fill(grey, 300, 1000, (byte) 210);
        int threshold = new ThresholdEstimator().estimateThreshold(grey);
        assertTrue(threshold >= 40 && threshold < 210);
    }

    @Test
    public void exifRotationIsReadFromBytesAndFromAFileUri() throws IOException {
        // Pairs of EXIF orientation value and the rotation in degrees it must produce.
        int[][] cases = {{ExifInterface.ORIENTATION_NORMAL, 0}, {ExifInterface.ORIENTATION_ROTATE_90, 90},
                {ExifInterface.ORIENTATION_ROTATE_180, 180}, {ExifInterface.ORIENTATION_ROTATE_270, 270}};
        for (int[] c : cases) {
            File jpeg = File.createTempFile("exif", ".jpg");
            Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
            // Zeroed pixels only give the JPEG known content; the image itself does not matter to
            // the check.
            bitmap.setPixels(new int[32], 0, 8, 0, 0, 8, 4);
            try (FileOutputStream out = new FileOutputStream(jpeg)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The orientation tag is written into the saved file after compression, since compress
            // writes no such tag.
            ExifInterface exif = new ExifInterface(jpeg.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();

            assertEquals(c[1], ExifHelper.getOrientationFromBytes(Files.readAllBytes(jpeg.toPath())));
            assertEquals(c[1], ExifHelper.getOrientationFromUri(RuntimeEnvironment.getApplication(), Uri.fromFile(jpeg)));
            // Uri.parse of a bare path has no scheme, which exercises ExifHelper's path-only
            // branch.
            assertEquals(c[1], ExifHelper.getOrientationFromUri(RuntimeEnvironment.getApplication(), Uri.parse(jpeg.getPath())));
        }
    }

    @Test
    public void aBitmapIsFittedInABoxKeepingItsRatio() {
        Bitmap wide = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        // Scale min(300/400, 600/200) = 0.75, so 400 x 200 becomes 300 x 150.
        Bitmap inTall = BitmapScaler.scaleToFit(wide, 300, 600, 0);
        assertEquals(300, inTall.getWidth());
        assertEquals(150, inTall.getHeight());
        // Scale min(1000/400, 100/200) = 0.5, so the result is 200 x 100.
        Bitmap inWide = BitmapScaler.scaleToFit(wide, 1000, 100, 0);
        assertEquals(200, inWide.getWidth());
        assertEquals(100, inWide.getHeight());
    }
}
