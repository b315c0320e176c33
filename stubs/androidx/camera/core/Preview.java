/*
 * Stand-in for CameraX (androidx.camera.core), the camera device, which this host lacks: the
 * preview use case. This host has no camera stream to render, so no preview output is produced.
 * See the README.
 */
package androidx.camera.core;

import android.graphics.SurfaceTexture;

public class Preview extends UseCase {
    private final PreviewConfig config;
    private OnPreviewOutputUpdateListener listener;

    public Preview(PreviewConfig config) {
        this.config = config;
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public abstract static class PreviewOutput {
        public abstract SurfaceTexture getSurfaceTexture();
    }
}
