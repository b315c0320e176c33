/*
 * Stand-in for CameraX (androidx.camera.core), the camera device, which this host lacks: binds
 * the preview and capture use cases. See the README.
 */
package androidx.camera.core;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

public final class CameraX {
    private static final List<UseCase> bound = new ArrayList<>();

    private CameraX() {
    }

    public static void bindToLifecycle(LifecycleOwner owner, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            bound.add(useCase);
            useCase.onBind();
        }
    }

    public static void unbindAll() {
        bound.clear();
    }

    public static boolean isBound(UseCase useCase) {
        return bound.contains(useCase);
    }
}
