/*
 * Drives a camera preview for a SurfaceTexture and turns camera events into callbacks at the view
 * level. The constructor builds a CameraController whose backend reports through cameraListener,
 * sets the preview and picture size targets from the display width, and connects messageHandler to
 * messageListener. The backend sends preview-ready, error and closed messages to messageHandler. A
 * ready message stores the preview size, rotation and mirroring, recomputes the transform and
 * notifies stateListener. startPreview only proceeds once surfaceTexture is set and cameraThread
 * is alive. Single taps become focus requests, and detected faces are mapped into view coordinates
 * and posted to faceListener.
 */
package li.etc.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;

import li.etc.camera.callback.CameraErrorListener;
import li.etc.camera.callback.CameraStateListener;
import li.etc.camera.callback.FaceRectListener;
import li.etc.camera.callback.PictureCallback;
import li.etc.camera.callback.PreviewCallback;
import li.etc.camera.device.CameraController;
import li.etc.camera.device.PreviewSize;

public final class CameraView {

    /**
     * Codes the backend sends to messageHandler; PREVIEW_READY carries the sensor orientation in
     * arg1, 1 in arg2 for a front camera, and a PreviewSize in obj.
     */
    public static final int MESSAGE_PREVIEW_READY = 1001;
    public static final int MESSAGE_CAMERA_ERROR = 1002;
    public static final int MESSAGE_CAMERA_DISCONNECTED = 1003;
    public static final int MESSAGE_CAMERA_CLOSED = 1004;
    public final Context context;
    public final CameraController controller;
    /**
     * Built with Handler's no-argument constructor, so it runs messages and posted face rectangles
     * on the Looper of the thread that creates this CameraView.
     */
    public final ViewHandler messageHandler = new ViewHandler();
    public PictureCallback pictureCallback;
    public PreviewCallback previewCallback;

    public FaceRectListener faceListener;
    /**
     * Null until the first PREVIEW_READY; taps and updateTransform do nothing before then.
     */
    PreviewSize previewSize;
    /**
     * Set from outside; while either is 0, updateTransform skips its work.
     */
    public int viewWidth;
    public int viewHeight;
    public CameraErrorListener errorListener;
    public CameraStateListener stateListener;
    public TransformListener transformListener;
    public SurfaceTexture surfaceTexture;
    public CameraHandler handler;
    public HandlerThread cameraThread;
    public boolean ready;
    private Overlay overlay;
    /**
     * Sensor orientation in degrees from the ready message, and whether the preview comes from a
     * front camera.
     */
    int rotation;
    boolean mirrored;
    private float scaleX = 1.0f, scaleY = 1.0f;
    private final MessageListener messageListener = msg -> {
        switch (msg.what) {
            case MESSAGE_PREVIEW_READY:
                // Keeps the sensor's width by height, e.g. 1440x1080; updateTransform swaps the
                // axes itself.
                previewSize = (PreviewSize) msg.obj;
                rotation = msg.arg1;
                mirrored = msg.arg2 == 1;

                updateTransform();

                if (stateListener != null) {
                    stateListener.onPreviewSizeChanged(previewSize.width, previewSize.height);
                }

                break;
            case MESSAGE_CAMERA_ERROR:
                if (errorListener != null) {
                    errorListener.onCameraError();
                }

                break;
            case MESSAGE_CAMERA_DISCONNECTED:
                if (errorListener != null) {
                    errorListener.onCameraDisconnected();
                }

                break;
            case MESSAGE_CAMERA_CLOSED:
                if (errorListener != null) {
                    errorListener.onCameraClosed();
                }

                // The backend sends this after releasing a camera whose server died, so a new open
                // is requested; startPreview does nothing and returns false when there is no
                // surface or live camera thread.
                startPreview();
                break;
            default:
                break;
        }
    };
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The focus mapping needs the preview dimensions, so a tap before the first ready
            // message is not handled.
            if (previewSize == null) {
                return false;
            }

            float x = e.getX(), y = e.getY();
            // Raw view pixels are passed; the backend converts them into the camera's area space.
            controller.backend.focusAt(x, y, viewWidth, viewHeight, previewSize.width, previewSize.height);
            return true;
        }
    };
    public final GestureDetector gestureDetector;

    public CameraView(Context context) {
        this.context = context;
        controller = new CameraController(cameraListener);
        // The display width becomes the minimum short side the backend asks of both the preview
        // and the picture size.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        controller.setPreviewSize(width);
        controller.setPictureSize(width);
        gestureDetector = new GestureDetector(context, gestureListener);
        messageHandler.listener = messageListener;
    }

    public final boolean hasFrontCamera(boolean front) {
        return controller.backend.hasFrontCamera(front);
    }

    /**
     * Returns whether the request was queued. The camera is opened later on the camera thread, and
     * success shows up as onPreviewStarted and a ready message.
     */
    public final boolean startPreview() {
        boolean canStart = hasSurface() && cameraThread != null && cameraThread.isAlive();

        if (canStart) {
            controller.backend.startPreview(surfaceTexture);
        }

        return canStart;
    }

    /**
     * Treats the preview as turned a quarter against the view, so the preview's height is matched
     * to the view's width. With a 1080x1920 view and a 1440x1080 preview, the fitted height is
     * 1080 / 1080 * 1440 = 1440 and the reported scale is 1920 / 1440 ≈ 1.33.
     */
    public final void updateTransform() {
        if (previewSize != null) {
            if (viewWidth != 0 && viewHeight != 0) {
                float viewCenterX = viewWidth / 2f;
                float viewCenterY = viewHeight / 2f;
                float previewWidth = previewSize.height;
                final float previewHeight = previewSize.width;
                scaleX = scaleY = (float) viewWidth / viewHeight;

                int degrees;

                if (mirrored) {
                    // Front cameras turn the other way: rotation 270 gives 90, and the outer
                    // modulo turns rotation 0 into 0 rather than 360.
                    degrees = ((360 - rotation % 360) % 360);
                } else {
                    // Adding 360 keeps a negative rotation in range, e.g. -90 gives 270.
                    degrees = ((rotation + 360) % 360);
                }

                if (overlay != null) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(degrees, viewCenterX, viewCenterY);
                    matrix.postScale(scaleX, scaleY, viewCenterX, viewCenterY);
                }

                if (transformListener != null) {
                    float fittedHeight = viewWidth / previewWidth * previewHeight;
                    float scale = viewHeight / fittedHeight;
                    transformListener.onTransformChanged(new PreviewTransform(scale, degrees));
                }
            }
        }
    }

    public final boolean hasSurface() {
        return surfaceTexture != null;
    }

    public interface TransformListener {
        void onTransformChanged(CameraView.PreviewTransform transform);
    }

    /**
     * Backend callbacks. CameraImpl posts the preview start and stop calls to the view handler,
     * while onCameraClosed runs on whichever thread calls release.
     */
    private final CameraController.CameraCallback cameraListener = new CameraController.CameraCallback() {
        @Override
        public void onPreviewStarted() {
            if (stateListener != null) {
                stateListener.onCameraOpened();
            }
        }

        @Override
        public void onPreviewStopped() {
            if (stateListener != null) {
                stateListener.onCameraStopped();
            }
        }

        @Override
        public void onCameraClosed() {
            // quitSafely, from API 18, still runs messages that are already due; older releases
            // drop the queue with quit. join waits for the thread to end, and the finally clears
            // both references so startPreview reports false until a new thread is set.
            if (cameraThread != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        cameraThread.quitSafely();
                    } else {
                        cameraThread.quit();
                    }

                    cameraThread.join();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cameraThread = null;
                    handler = null;
                }
            }
        }

        @Override
        public void onFacesDetected(Camera.Face[] faces) {
            if (faceListener != null) {
                // Only the first reported face is mapped.
                if (faces.length > 0) {
                    Camera.Face face = faces[0];

                    Rect faceRect = face.rect;
                    float centerX = faceRect.exactCenterX();
                    float centerY = faceRect.exactCenterY();
                    int faceWidth = faceRect.width();
                    int faceHeight = faceRect.height();

                    // Rotate the face center by the camera orientation
                    float rotatedX = (float) (centerX * Math.cos(Math.toRadians(rotation))
                            - centerY * Math.sin(Math.toRadians(rotation)));
                    float rotatedY = (float) (centerX * Math.sin(Math.toRadians(rotation))
                            + centerY * Math.cos(Math.toRadians(rotation)));

                    float mappedWidth;
                    float mappedHeight;
                    // Sizes the preview once it is scaled to the view width in its display
                    // orientation; at rotation 90 with view width 1080 and a 1440x1080 preview,
                    // mappedHeight is 1080 / 1080 * 1440 = 1440.
                    switch (rotation) {
                        case 0:
                        case 180:
                            mappedHeight = viewWidth;
                            mappedWidth = mappedHeight / previewSize.width * previewSize.height;
                            break;
                        default:
                            mappedWidth = viewWidth;
                            mappedHeight = mappedWidth / previewSize.height * previewSize.width;
                            break;
                    }

                    // Map from the camera's -1000..1000 space into view pixels
                    float faceX = (1000.0f + rotatedX) / 2000.0f * mappedWidth;
                    float faceY = (1000.0f + rotatedY) / 2000.0f * mappedHeight;
                    // The box size is a fraction of the 2000-unit span on each side. Turned a
                    // quarter, the face's sensor height runs across the view: at rotation 90 a
                    // face 800 units high over mappedWidth 1080 gives a box 432 px wide.
                    boolean turned = rotation != 0 && rotation != 180;
                    float boxWidth = (turned ? faceHeight : faceWidth) / 2000.0f * mappedWidth;
                    float boxHeight = (turned ? faceWidth : faceHeight) / 2000.0f * mappedHeight;

                    // A front camera's image is mirrored, so x is flipped within the mapped width.
                    if (mirrored) {
                        faceX = mappedWidth - faceX;
                    }

                    // Removes half the difference between the mapped and view extents to centre
                    // the mapped area on the view; with mappedHeight 1440 and viewHeight 1920,
                    // faceY gains 240.
                    switch (rotation) {
                        case 0:
                        case 180:
                            faceX -= (mappedWidth - viewWidth) / 2.0f;
                            break;
                        default:
                            faceY -= (mappedHeight - viewHeight) / 2.0f;
                            break;
                    }

                    // Face rectangle in view coordinates
                    RectF roiRect = new RectF();
                    roiRect.left = faceX - boxWidth / 2.0f;
                    roiRect.top = faceY - boxHeight / 2.0f;
                    roiRect.right = faceX + boxWidth / 2.0f;
                    roiRect.bottom = faceY + boxHeight / 2.0f;

                    // Face callbacks come from the camera side, so the result is posted to run on
                    // messageHandler's thread.
                    messageHandler.post(() -> faceListener.onFaceRect(roiRect));
                } else {
                    // Null tells the listener that no face is present.
                    messageHandler.post(() -> faceListener.onFaceRect(null));
                }
            }
        }
    };

    public interface Overlay {
    }

    /**
     * Shared by both handlers so that either can forward its messages to a single receiver.
     */
    public interface MessageListener {
        void onMessage(Message msg);
    }

    /**
     * Carries the scale and the rotation in degrees from updateTransform; aspect keeps its default
     * of 1.
     */
    public static final class PreviewTransform {
        public float aspect = 1.0f;
        public float scale;
        public float rotation;

        public PreviewTransform(float scale, float rotation) {
            this.scale = scale;
            this.rotation = rotation;
        }
    }

    /**
     * Runs messages on the Looper it is given. CameraImpl.attach sets its listener to the backend,
     * so opening and focus work happen on that Looper.
     */
    public static final class CameraHandler extends Handler {
        public MessageListener listener;

        public CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }

    public static final class ViewHandler extends Handler {
        MessageListener listener;

        @Override
        public final void handleMessage(Message message) {
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }

}
