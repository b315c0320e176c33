/*
 * Stand-in for CameraX (androidx.camera.core), the camera device: the preview's settings.
 * See the README.
 */
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class PreviewConfig {
    final Rational aspectRatio;
    final Size resolution;

    private PreviewConfig(Rational aspectRatio, Size resolution) {
        this.aspectRatio = aspectRatio;
        this.resolution = resolution;
    }

    public static final class Builder {
        private Rational aspectRatio;
        private Size resolution;

        public Builder setTargetAspectRatio(Rational aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            this.resolution = resolution;
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig(aspectRatio, resolution);
        }
    }
}
