/*
 * Declares callbacks for camera opening, stopping and preview size changes in pixels.
 */
package li.etc.camera.callback;

public interface CameraStateListener {
    void onCameraOpened();

    void onPreviewSizeChanged(int width, int height);

    void onCameraStopped();
}
