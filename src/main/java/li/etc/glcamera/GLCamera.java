/*
 * Camera preview view that draws through an OpenGL render thread: the superclass constructor
 * starts that thread, then this class creates a CameraView controller and forwards its transforms
 * to the GlRenderer. After setRenderer, the renderer's surface callbacks hand its SurfaceTexture
 * and size to the controller, which starts the preview, and each camera frame posts a render
 * request. resume starts a camera background thread and attaches the backend to it. pause and
 * releaseCamera release the backend, and releaseCamera also stops the render thread for good.
 */
package li.etc.glcamera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;

import li.etc.camera.CameraView;
import li.etc.camera.callback.CameraErrorListener;
import li.etc.camera.callback.CameraStateListener;
import li.etc.camera.callback.FaceRectListener;
import li.etc.camera.callback.PictureCallback;
import li.etc.camera.callback.PreviewCallback;
import li.etc.glcamera.renderer.GlRenderer;

public class GLCamera extends GlTextureView
        implements CameraView.TransformListener {

    /**
     * Assigned inside startRenderThread, which runs during the superclass constructor. Because the
     * field has no initializer, that assignment survives the field initialization that follows.
     * Null in edit mode.
     */
    private CameraView cameraController;
    /**
     * Null until setRenderer, which is why onTransformChanged checks it.
     */
    private GlRenderer renderer;
    private boolean touchFocusEnabled;

    public GLCamera(Context context) {
        super(context);
    }

    public GLCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GLCamera(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void startRenderThread() {
        // In the layout editor neither a render thread nor a controller is created.
        if (!isInEditMode()) {
            super.startRenderThread();
            // Create the render core on the render thread
            setEglContext(1);
            cameraController = new CameraView(getContext());
            // Registers this view so CameraView transform updates reach the renderer.
            cameraController.transformListener = this;
        }
    }

    @Override
    public final void onTransformChanged(final CameraView.PreviewTransform transform) {
        if (renderer != null)
            renderer.onTransformChanged(transform);
    }

    public void setRenderer(GlRenderer renderer) {
        this.renderer = renderer;
        // The listener is attached before the renderer goes to the render thread, so its surface
        // callbacks can drive the controller.
        renderer.setSurfaceTextureListener(surfaceListener);
        super.setGlRenderer(renderer);
    }

    private final GlRenderer.RendererListener surfaceListener = new GlRenderer.RendererListener() {

        @Override
        public final void onSurfaceAvailable(SurfaceTexture surfaceTexture) {
            cameraController.surfaceTexture = surfaceTexture;
            // Preview starts before the frame listener is set; from then on each camera frame asks
            // for a redraw.
            cameraController.startPreview();
            surfaceTexture.setOnFrameAvailableListener(frameListener);
        }

        @Override
        public final void onSurfaceSizeChanged(int width, int height) {
            // Both sizes are stored before updateTransform so it works from the new values.
            cameraController.viewWidth = width;
            cameraController.viewHeight = height;
            cameraController.updateTransform();
        }

        @Override
        public final void onSurfaceDestroyed() {
            cameraController.surfaceTexture = null;
        }
    };

    private final SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public final void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // requestRender posts only while this view's texture is available and drops any
            // pending render message, so a burst of frames queues at most one draw.
            requestRender();
        }
    };

    /**
     * Returns CameraView.hasFrontCamera(true); initialize discards the result.
     */
    public final boolean openCamera() {
        return cameraController.hasFrontCamera(true);
    }

    public final boolean captureFrame() {
        boolean started = false;
        // Starts the backend preview on the stored texture only when both checks pass, and reports
        // whether it did.
        if (cameraController.hasSurface() && cameraController.hasFrontCamera(false)) {
            cameraController.controller.backend.startPreview(cameraController.surfaceTexture);
            started = true;
        }
        return started;
    }

    public void setEnableTouchFocus(boolean enable) {
        touchFocusEnabled = enable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled;
        // With touch focus off, the touch goes to the default view handling.
        if (!touchFocusEnabled) {
            handled = super.onTouchEvent(event);
        } else {
            // Consumed only when the gesture detector handled the event
            handled = cameraController.gestureDetector.onTouchEvent(event);
        }
        return handled;
    }

    /**
     * These setters only store references on the controller, so they need it to exist, which it
     * does not in edit mode.
     */
    public void setCameraStateListener(CameraStateListener cameraStateListener) {
        cameraController.stateListener = cameraStateListener;
    }

    public void setCameraErrorListener(CameraErrorListener cameraErrorListener) {
        cameraController.errorListener = cameraErrorListener;
    }

    public void setPictureCallback(PictureCallback pictureCallback) {
        cameraController.pictureCallback = pictureCallback;
    }

    public void setPreviewCallback(PreviewCallback previewCallback) {
        cameraController.previewCallback = previewCallback;
    }

    public void setFaceRectListener(FaceRectListener faceRectListener) {
        cameraController.faceListener = faceRectListener;
    }

    public void setDesirePreviewWidth(int width) {
        // Passed straight to the controller; GLCamera keeps no copy.
        cameraController.controller.setPreviewSize(width);
    }

    public void setDesirePictureWidth(int width) {
        cameraController.controller.setPictureSize(width);
    }

    public final void resume() {
        // Start the camera background thread and open the camera on it
        cameraController.cameraThread = new HandlerThread("CameraBackground");
        // The thread must be started before getLooper, which returns null for a HandlerThread that
        // is not alive.
        cameraController.cameraThread.start();
        cameraController.handler = new CameraView.CameraHandler(cameraController.cameraThread.getLooper());
        // Every resume builds a fresh thread and handler, so the backend is re-attached each time.
        cameraController.controller.backend.attach(cameraController.handler, cameraController.messageHandler);
        // When a surface outlived the pause, preview restarts here; otherwise onSurfaceAvailable
        // starts it once the renderer reports a texture.
        if (cameraController.hasSurface()) {
            cameraController.updateTransform();
            new StringBuilder("onResume openCamera").append(cameraController.surfaceTexture);
            cameraController.startPreview();
        }
    }

    public final void pause() {
        // Posts one more draw, then releases the backend; the render thread stays alive, so resume
        // can restart the preview.
        requestRender();
        cameraController.controller.backend.release();
    }

    /**
     * Picks the front camera when there is one; the record screens call it once after
     * setRenderer.
     */
    public final void initialize() {
        openCamera();
    }

    /**
     * startCamera and stopCamera are plain aliases for resume and pause.
     */
    public final void startCamera() {
        resume();
    }

    public final void stopCamera() {
        pause();
    }

    /**
     * Opens the other camera on the current surface; does nothing before the camera thread runs.
     */
    public final void switchCamera() {
        if (cameraController.hasSurface() && cameraController.handler != null) {
            cameraController.controller.backend.switchCamera(cameraController.surfaceTexture);
        }
    }

    /**
     * Closes the camera and ends the render thread, which releases the renderer; the view is done
     * after this.
     */
    public final void releaseCamera() {
        // The camera is released first; stopRenderThread then blocks the calling thread until the
        // surface is released and the render looper has quit.
        cameraController.controller.backend.release();
        stopRenderThread();
    }

    public final void release() {
        releaseCamera();
    }
}
