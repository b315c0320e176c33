package com.zalrorio.camerascanner.documentscanner.activities;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: storage and permissions as on a device, pictures made from pixels, the
 * main looper run until a background step has reported, and taps as a finger gives them.
 */
final class TestSupport {

    private TestSupport() {
    }

    static void grantStorageAndCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * FileProvider keeps each authority's roots for the process, but every test has a storage
     * folder of its own.
     */
    static void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static File docsDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "DocsScanner/.CamDocs");
        dir.mkdirs();
        return dir;
    }

    /**
     * Runs the main looper, letting worker threads go on, until the condition holds.
     */
    static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A picture of width x height: the background colour with a rectangle of another colour.
     */
    static Bitmap picture(int width, int height, int background, int left, int top, int right, int bottom, int color) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = x >= left && x < right && y >= top && y < bottom ? color : background;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    static File writeJpeg(File file, Bitmap bitmap) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Large dark words on white, printed with a font of this machine (Java's own text drawing,
     * as Robolectric draws no text).
     */
    static Bitmap printed(String words) {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(720, 160, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 720, 160);
        g.setColor(java.awt.Color.BLACK);
        g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 64));
        g.drawString(words, 30, 105);
        g.dispose();
        int[] pixels = image.getRGB(0, 0, 720, 160, null, 0, 720);
        Bitmap bitmap = Bitmap.createBitmap(720, 160, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, 720, 0, 0, 720, 160);
        return bitmap;
    }

    /**
     * A light page (80..320 x 60..250) on a dark ground of 400 x 300, as a camera sees a document.
     */
    static Bitmap page() {
        return picture(400, 300, 0xFF282828, 80, 60, 320, 250, 0xFFF5F5F5);
    }

    /**
     * Marks a JPEG file as taken turned a quarter right (EXIF orientation 6).
     */
    static File turnedRight(File jpeg) throws IOException {
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return jpeg;
    }

    static void touch(View view, int action, float x, float y, long downTime) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static void tapItem(RecyclerView list, int position) {
        pressItem(list, position, 0);
    }

    static void longPressItem(RecyclerView list, int position) {
        pressItem(list, position, ViewConfiguration.getLongPressTimeout() + 100);
    }

    private static void pressItem(RecyclerView list, int position, long holdMillis) {
        View child = list.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + child.getWidth() / 2f;
        float y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, down);
        if (holdMillis > 0) {
            idleFor(holdMillis);
        }
        touch(list, MotionEvent.ACTION_UP, x, y, down);
    }
}
