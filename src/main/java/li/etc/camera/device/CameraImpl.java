/*
 * Implements the camera backend over android.hardware.Camera, doing device work on cameraHandler's
 * Looper. attach has to come first because it supplies both handlers and routes cameraHandler's
 * messages to onMessage. startPreview and switchCamera queue an open request; handling it closes
 * any open camera, opens cameraId, picks sizes, focus mode and a callback buffer, starts preview
 * and face detection, and reports back through uiHandler. A tap runs a one-off auto focus with
 * focus and metering areas, after which a START_FOCUS message returns the camera to continuous
 * picture focus. Device errors and failed opens are turned into CameraView messages on uiHandler.
 */
package li.etc.camera.device;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import li.etc.camera.CameraView;

public final class CameraImpl implements Camera.ErrorCallback, Camera.FaceDetectionListener, Camera.PictureCallback, Camera.PreviewCallback, CameraView.MessageListener, CameraController.CameraBackend {

    /**
     * Private codes handled in onMessage; they differ from CameraView's 1001 to 1004 codes sent on
     * uiHandler.
     */
    private static final int MESSAGE_OPEN_CAMERA = 2001;
    private static final int MESSAGE_START_FOCUS = 2002;

    final CameraController.CameraCallback listener;
    /**
     * Guards opening and closing so camera is not swapped while the other step runs.
     */
    private final Object lock = new Object();
    /**
     * Minimum short-side targets handed to chooseSize, not the chosen dimensions.
     */
    private int previewSize;
    private int pictureSize;
    private CameraView.CameraHandler cameraHandler;
    private CameraView.ViewHandler uiHandler;
    private Camera camera;
    /**
     * 是否切换摄像头（前/后）
     */
    private boolean switching;
    private String focusMode;
    /**
     * Sensor orientation in degrees from CameraInfo, sent to the view as arg1 of the ready
     * message.
     */
    private int orientation;
    /**
     * Either 0 or 1. switchCamera toggles it, and hasFrontCamera(true) sets it to the front
     * camera's index when one exists.
     */
    public int cameraId = 0;
    private boolean frontFacing;
    /**
     * One preview callback buffer, reused across opens and only replaced when a larger one is
     * needed.
     */
    private byte[] buffer;
    private boolean starting;
    /**
     * Empty until a camera opens, so focusAt's and START_FOCUS's mode checks fail before then.
     */
    private List<String> supportedFocusModes = new ArrayList<>();
    /**
     * 是否处于聚焦状态，聚焦时禁止再次触发聚焦
     */
    private boolean focusing;
    /**
     * Set when a picture is requested after focusing and cleared in onPictureTaken for JPEG
     * output, which stops a second takePicture while one is pending.
     */
    private boolean capturing;
    /**
     * After a focus run completes, whatever its result, takes one picture unless a capture is
     * already pending; the data arrives in onPictureTaken.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public final void onAutoFocus(boolean success, Camera camera) {
            focusing = false;

            if (CameraImpl.this.camera != null && !capturing) {
                capturing = true;
                CameraImpl.this.camera.takePicture(null, null, CameraImpl.this);
            }
        }
    };
    /**
     * Used by focusAt. On success the tapped focus is held for 3000 ms before START_FOCUS restores
     * continuous mode; on failure the focus is cancelled and continuous mode is requested at once.
     */
    private Camera.AutoFocusCallback autoFocusListener = new Camera.AutoFocusCallback() {
        @Override
        public final void onAutoFocus(boolean success, Camera camera) {
            focusing = false;

            if (success) {
                cameraHandler.sendEmptyMessageDelayed(MESSAGE_START_FOCUS, 3000L);
                return;
            }

            try {
                if (CameraImpl.this.camera != null) {
                    CameraImpl.this.camera.cancelAutoFocus();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            cameraHandler.sendEmptyMessage(MESSAGE_START_FOCUS);
        }
    };

    public CameraImpl(CameraController.CameraCallback callback) {
        listener = callback;
    }

    @Override
    public final boolean hasFrontCamera(boolean front) {
        try {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int cameraNum = Camera.getNumberOfCameras();

            for (int i = 0; i < cameraNum; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (front) {
                        cameraId = i;
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void attach(CameraView.CameraHandler cameraHandler, CameraView.ViewHandler viewHandler) {
        this.cameraHandler = cameraHandler;
        this.uiHandler = viewHandler;
        // Routes cameraHandler's messages here, so opens and focus restores run on that handler's
        // Looper.
        this.cameraHandler.listener = this;
    }

    @Override
    public final void setPreviewSize(int size) {
        previewSize = size;
    }

    @Override
    public final void setPictureSize(int size) {
        pictureSize = size;
    }

    @Override
    public final void startPreview(SurfaceTexture surfaceTexture) {
        // Only queues the request; the texture travels in obj and the camera is opened in
        // onMessage.
        cameraHandler.sendMessage(Message.obtain(cameraHandler, MESSAGE_OPEN_CAMERA, surfaceTexture));
    }

    @Override
    public final void onMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_OPEN_CAMERA:
                SurfaceTexture texture = (SurfaceTexture) msg.obj;
                // Closing first releases the old device when restarting or switching; closeCamera
                // also drops queued messages such as a pending focus restore.
                closeCamera();

                synchronized (lock) {
                    try {
                        // With no cameras reported, the no-argument open is used; when it returns
                        // null the code below throws and takes the error path.
                        if (Camera.getNumberOfCameras() > 0) {
                            camera = Camera.open(cameraId);
                        } else {
                            camera = Camera.open();
                        }

                        if (camera != null) {
                            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                            Camera.getCameraInfo(cameraId, cameraInfo);

                            frontFacing = (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                            orientation = cameraInfo.orientation;

                            camera.setPreviewTexture(texture);
                            Camera.Parameters params = camera.getParameters();
                            //Preview
                            Camera.Size size = chooseSize(params.getSupportedPreviewSizes(), previewSize);
                            params.setPreviewSize(size.width, size.height);

                            // Sent before the preview starts so the view can size its transform;
                            // orientation goes in arg1 and 1 in arg2 marks a front camera.
                            uiHandler.sendMessage(Message.obtain(uiHandler, CameraView.MESSAGE_PREVIEW_READY, orientation, frontFacing ? 1 : 0, new PreviewSize(size.width, size.height)));

                            int previewWidth = size.width;
                            int previewHeight = size.height;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                // From API 15, the texture's buffers are made to match the chosen
                                // preview size.
                                texture.setDefaultBufferSize(previewWidth, previewHeight);
                            }

                            //Picture
                            size = chooseSize(params.getSupportedPictureSizes(), pictureSize);
                            params.setPictureSize(size.width, size.height);

                            supportedFocusModes = params.getSupportedFocusModes();
                            // Prefers continuous picture focus, then auto; with neither supported,
                            // the device's default mode is left alone.
                            focusMode = supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ? Camera.Parameters.FOCUS_MODE_AUTO : null);

                            if (!TextUtils.isEmpty(focusMode)) {
                                params.setFocusMode(focusMode);
                            }

                            //Callback
                            // Made again when a switched camera's preview needs more room.
                            int bufferSize = ((previewWidth * previewHeight) * ImageFormat.getBitsPerPixel(params.getPreviewFormat())) / 8;
                            if (buffer == null || buffer.length < bufferSize) {
                                buffer = new byte[bufferSize];
                            }

                            camera.setParameters(params);
                            camera.setErrorCallback(this);
                            // Only one buffer is queued, so onPreviewFrame must hand it back for
                            // frames to keep coming.
                            camera.addCallbackBuffer(buffer);
                            camera.setFaceDetectionListener(this);
                            camera.setPreviewCallbackWithBuffer(this);
                            camera.startPreview();
                            // Face detection starts only when the device reports it can detect at
                            // least one face.
                            if (params.getMaxNumDetectedFaces() > 0) {
                                camera.startFaceDetection();
                            }

                            uiHandler.post(() -> listener.onPreviewStarted());
                        } else {
                            throw new Exception("No cameraDevice");
                        }
                    } catch (Exception e) {
                        // Any failure, including a null camera, ends here: a message mentioning
                        // "permission" becomes DISCONNECTED and anything else becomes
                        // CAMERA_ERROR.
                        camera = null;
                        String errorMessage = e.getMessage();

                        if (!TextUtils.isEmpty(errorMessage) && errorMessage.contains("permission")) {
                            uiHandler.sendEmptyMessage(CameraView.MESSAGE_CAMERA_DISCONNECTED);
                        } else {
                            uiHandler.sendEmptyMessage(CameraView.MESSAGE_CAMERA_ERROR);
                        }
                    } finally {
                        // Cleared even after a failure, so a later switch request is accepted.
                        switching = false;
                        starting = false;
                    }
                }

                break;
            case MESSAGE_START_FOCUS:
                // Skipped when no camera is open or a tap focus is still running; focusAt's
                // listener requests this again once the tap focus ends.
                if (camera == null || focusing) {
                    return;
                }

                // Drops any other queued restore so only this one takes effect.
                cameraHandler.removeMessages(MESSAGE_START_FOCUS);
                try {
                    // Restoring continuous picture mode and cancelling the auto-focus lock resumes
                    // continuous focusing; without that mode the camera stays in auto.
                    if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        camera.setParameters(parameters);
                        camera.cancelAutoFocus();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    @Override
    public final void release() {
        closeCamera();
        if (listener != null) {
            listener.onCameraClosed();
        }
    }

    @Override
    public final void switchCamera(SurfaceTexture texture) {
        if (switching) {
            return;
        }

        cameraId = cameraId == 0 ? 1 : 0;
        switching = true;
        startPreview(texture);
    }

    @Override
    public final void focusAt(float x, float y, int viewWidth, int viewHeight, int previewWidth, int previewHeight) {
        // A tap needs an open camera, no focus already running, and support for auto mode.
        if (camera != null && !focusing && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            try {
                // Set before the work so repeated taps are ignored; autoFocusListener clears it,
                // as does the exception path.
                focusing = true;
                Camera.Parameters params = camera.getParameters();
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                params.setFocusMode(focusMode);

                if (params.getMaxNumFocusAreas() > 0) {
                    // The focus area is 75 units wide; metering below uses multiplier 1.5 for a
                    // 112-unit area. Weight 100 applies to the single area.
                    Rect focusRect = FocusRectUtils.calculateFocusRect(x, y, viewWidth, viewHeight, previewWidth, previewHeight, 1.0f);
                    params.setFocusAreas(Arrays.asList(new Camera.Area(focusRect, 100)));
                }

                if (params.getMaxNumMeteringAreas() > 0) {
                    Rect meteringRect = FocusRectUtils.calculateFocusRect(x, y, viewWidth, viewHeight, previewWidth, previewHeight, 1.5f);
                    params.setMeteringAreas(Arrays.asList(new Camera.Area(meteringRect, 100)));
                }

                camera.setParameters(params);
                camera.autoFocus(autoFocusListener);
            } catch (Exception e) {
                e.printStackTrace();
                focusing = false;
            }
        }
    }

    /**
     * Does nothing when no camera is open. Otherwise it clears every queued camera-handler
     * message, stops the preview, and posts onPreviewStopped; release happens in finally even if
     * stopping throws.
     */
    private void closeCamera() {
        if (camera == null) {
            return;
        }

        synchronized (lock) {
            try {
                cameraHandler.removeCallbacksAndMessages(null);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                uiHandler.post(() -> listener.onPreviewStopped());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (camera != null) {
                    camera.release();
                }
                camera = null;
            }
        }
    }

    /**
     * Keeps sizes whose width-to-height ratio equals 4/3 with height at least w and width at least
     * w * 4/3, and returns the smallest by area. For w = 1080, both 1440x1080 and 1920x1440
     * qualify and 1440x1080 wins. With no match, the first supported size is used.
     */
    private Camera.Size chooseSize(List<Camera.Size> choices, int w) {
        double ratio = 4.0 / 3;
        List<Camera.Size> list = new ArrayList<>();

        for (Camera.Size size : choices) {
            if (((double) size.width / size.height) == ratio && size.height >= w && size.width >= w * ratio) {
                list.add(size);
            }
        }

        return list.size() > 0 ? Collections.min(list, new SizeComparator()) : choices.get(0);
    }

    @Override
    public final void onError(int error, Camera camera) {
        switch (error) {
            case Camera.CAMERA_ERROR_UNKNOWN:
                uiHandler.sendEmptyMessage(CameraView.MESSAGE_CAMERA_ERROR);
                break;
            case Camera.CAMERA_ERROR_SERVER_DIED:
                try {
                    camera.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                uiHandler.sendEmptyMessage(CameraView.MESSAGE_CAMERA_CLOSED);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onFaceDetection(Camera.Face[] faces, Camera camera) {
        // Faces are passed on raw, in the camera's -1000..1000 space; CameraView maps them to view
        // pixels.
        listener.onFacesDetected(faces);
    }

    @Override
    public final void onPictureTaken(byte[] data, Camera camera) {
        Camera.Parameters parameters = camera.getParameters();

        // capturing is cleared only when the picture format is JPEG.
        if (parameters.getPictureFormat() == ImageFormat.JPEG) {
            capturing = false;
        }
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        // Hands the single buffer back so the next preview frame has somewhere to go.
        camera.addCallbackBuffer(buffer);
    }

    /**
     * Orders sizes by pixel area, computed in long so large sizes cannot overflow, and reduced to
     * -1, 0 or 1 by signum.
     */
    private final class SizeComparator implements Comparator<Camera.Size> {
        private SizeComparator() {
        }

        @Override
        public final int compare(Camera.Size size, Camera.Size other) {
            return Long.signum(((long) size.width * size.height) - (((long) other.width * other.height)));
        }
    }
}
