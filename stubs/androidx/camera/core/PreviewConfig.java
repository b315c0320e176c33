/*
 * Stand-in for CameraX (androidx.camera.core), the camera device: the preview's settings, which
 * the stand-in's preview does not use. See the README.
 */
package androidx.camera.core;

import android.util.Rational;
import android.util.Size;

public final class PreviewConfig {

    private PreviewConfig() {
    }

    public static final class Builder {
        public Builder setTargetAspectRatio(Rational aspectRatio) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public PreviewConfig build() {
            return new PreviewConfig();
        }
    }
}
