/*
 * Empty type that GLCamera stores on its CameraView through setPreviewCallback.
 */
package li.etc.camera.callback;

public interface PreviewCallback {
}
