/*
 * Stand-in for CameraX (androidx.camera.core), the camera device, which this host lacks. What the
 * camera "sees" is the image file named by the system property camera.stub.image, else a plain
 * grey frame; takePicture writes it to the given file as a JPEG and reports on the main thread.
 * A scene file that cannot be read makes the capture fail with FILE_IO_ERROR. See the README.
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageCapture extends UseCase {
    public static final String SCENE_PROPERTY = "camera.stub.image";

    private FlashMode flashMode = FlashMode.OFF;

    /**
     * The scene is written as it is, so the capture mode and rotation change nothing.
     */
    public ImageCapture(ImageCaptureConfig config) {
    }

    public enum CaptureMode {
        MAX_QUALITY, MIN_LATENCY
    }

    public enum UseCaseError {
        UNKNOWN_ERROR, FILE_IO_ERROR
    }

    public interface OnImageSavedListener {
        void onImageSaved(File file);

        void onError(UseCaseError useCaseError, String message, Throwable cause);
    }

    public void setFlashMode(FlashMode flashMode) {
        this.flashMode = flashMode;
    }

    public FlashMode getFlashMode() {
        return flashMode;
    }

    public void takePicture(final File file, final OnImageSavedListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            writeScene(file);
            main.post(() -> listener.onImageSaved(file));
        } catch (IOException e) {
            main.post(() -> listener.onError(UseCaseError.FILE_IO_ERROR, e.getMessage(), e));
        }
    }

    private static void writeScene(File file) throws IOException {
        String scene = System.getProperty(SCENE_PROPERTY);
        try (OutputStream out = new FileOutputStream(file)) {
            if (scene != null) {
                try (InputStream in = new FileInputStream(scene)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                int width = 640;
                int height = 480;
                int[] grey = new int[width * height];
                java.util.Arrays.fill(grey, 0xFF808080);
                Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                frame.setPixels(grey, 0, width, 0, 0, width, height);
                frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
    }
}
