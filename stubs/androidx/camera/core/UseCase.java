/*
 * Stand-in for CameraX (androidx.camera.core), the camera device, which this host lacks: a use
 * case bound to a lifecycle. See the README.
 */
package androidx.camera.core;

public abstract class UseCase {
    void onBind() {
    }
}
