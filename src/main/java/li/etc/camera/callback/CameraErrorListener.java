/*
 * Declares callbacks for camera errors, disconnection and the camera being closed.
 */
package li.etc.camera.callback;

public interface CameraErrorListener {
    void onCameraError();

    void onCameraDisconnected();

    void onCameraClosed();
}
