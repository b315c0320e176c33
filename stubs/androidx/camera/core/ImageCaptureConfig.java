/*
 * Stand-in for CameraX (androidx.camera.core), the camera device: the capture's settings.
 * See the README.
 */
package androidx.camera.core;

public final class ImageCaptureConfig {
    final ImageCapture.CaptureMode captureMode;
    final int targetRotation;

    private ImageCaptureConfig(ImageCapture.CaptureMode captureMode, int targetRotation) {
        this.captureMode = captureMode;
        this.targetRotation = targetRotation;
    }

    public static final class Builder {
        private ImageCapture.CaptureMode captureMode = ImageCapture.CaptureMode.MIN_LATENCY;
        private int targetRotation;

        public Builder setCaptureMode(ImageCapture.CaptureMode captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            this.targetRotation = rotation;
            return this;
        }

        public ImageCaptureConfig build() {
            return new ImageCaptureConfig(captureMode, targetRotation);
        }
    }
}
