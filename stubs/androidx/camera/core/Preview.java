/*
 * Stand-in for CameraX (androidx.camera.core), the camera device, which this host lacks: the
 * preview use case. Once bound it hands its listener an output surface on the main looper; no
 * frames are drawn on it.
 * See the README.
 */
package androidx.camera.core;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;

public class Preview extends UseCase {
    private OnPreviewOutputUpdateListener listener;

    /**
     * The stand-in renders no frames, so the settings change nothing.
     */
    public Preview(PreviewConfig config) {
    }

    public void setOnPreviewOutputUpdateListener(OnPreviewOutputUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    void onBind() {
        final SurfaceTexture surface = new SurfaceTexture(0);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onUpdated(new PreviewOutput() {
                    @Override
                    public SurfaceTexture getSurfaceTexture() {
                        return surface;
                    }
                });
            }
        });
    }

    public interface OnPreviewOutputUpdateListener {
        void onUpdated(PreviewOutput output);
    }

    public abstract static class PreviewOutput {
        public abstract SurfaceTexture getSurfaceTexture();
    }
}
