/*
 * Stand-in for CameraX (androidx.camera.core), the camera device: the capture's settings, which
 * the stand-in's capture does not use. See the README.
 */
package androidx.camera.core;

public final class ImageCaptureConfig {

    private ImageCaptureConfig() {
    }

    public static final class Builder {
        public Builder setCaptureMode(ImageCapture.CaptureMode captureMode) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig();
        }
    }
}
