/*
 * Stand-in for CameraX (androidx.camera.core), the camera device: the flash modes.
 * See the README.
 */
package androidx.camera.core;

public enum FlashMode {
    AUTO, ON, OFF
}
