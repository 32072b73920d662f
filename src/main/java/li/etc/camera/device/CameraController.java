/*
 * Holds the camera backend: it creates a CameraImpl that reports to the given callback and
 * forwards size settings to it. It also declares the backend contract and the callback the backend
 * reports through.
 */
package li.etc.camera.device;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import li.etc.camera.CameraView;

public final class CameraController {
    public CameraBackend backend;

    public CameraController(CameraCallback listener) {
        this.backend = new CameraImpl(listener);
    }

    private CameraController() {
    }

    /**
     * The size is a minimum short side, such as the display width, that the backend uses when it
     * chooses among the supported sizes.
     */
    public final void setPreviewSize(int size) {
        backend.setPreviewSize(size);
    }

    public final void setPictureSize(int size) {
        backend.setPictureSize(size);
    }

    public interface CameraBackend {
        boolean hasFrontCamera(boolean front);

        void attach(CameraView.CameraHandler handler, CameraView.ViewHandler uiHandler);

        void setPreviewSize(int size);

        void setPictureSize(int size);

        void startPreview(SurfaceTexture surfaceTexture);

        void switchCamera(SurfaceTexture surfaceTexture);

        void focusAt(float x, float y, int viewWidth, int viewHeight, int previewWidth, int previewHeight);

        void release();
    }

    /**
     * Events from the backend. In CameraImpl, the preview start and stop calls arrive through the
     * view handler.
     */
    public interface CameraCallback {
        void onPreviewStarted();

        void onPreviewStopped();

        void onCameraClosed();

        void onFacesDetected(Camera.Face[] faces);
    }
}
