/*
 * A TextureView that streams a camera preview into its SurfaceTexture and reports state, errors
 * and preview data to listeners. When the surface becomes available, surfaceListener opens camera
 * cameraId through CameraController. Controller events come back through cameraCallback. Messages
 * delivered to the ForwardingHandler reach messageListener, which records the preview frame and
 * orientation and recomputes the transform. updateTransform rotates the preview by the camera
 * orientation and scales it, and the same scale factors map tap coordinates for touch focus. The
 * surface size fields are written by surfaceListener and read by both the transform and the focus
 * path.
 */
package li.etc.texturecamera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;

import li.etc.texturecamera.camera.CameraController;
import li.etc.texturecamera.camera.PreviewFrame;
import li.etc.texturecamera.listener.CameraErrorListener;
import li.etc.texturecamera.listener.CameraStateListener;
import li.etc.texturecamera.listener.PictureCallback;
import li.etc.texturecamera.listener.PreviewCallback;

public class TextureCamera extends TextureViewBase {
    public CameraController cameraController;
    public CameraMessageHandler cameraHandler;
    public HandlerThread cameraThread;
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that constructs the
     * view.
     */
    public ForwardingHandler messageHandler = new ForwardingHandler();

    /**
     * Used both for the first open and for the reopen after a preview failure.
     */
    public int cameraId = 1;
    private PreviewFrame previewFrame;
    private int orientation;

    private boolean frontFacing;
    /**
     * Start at 1 and are overwritten by updateTransform; onSingleTapConfirmed multiplies tap
     * coordinates by them.
     */
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private int surfaceWidth;
    private int surfaceHeight;

    private GestureDetector gestureDetector;
    private boolean touchFocusEnabled;
    private CameraStateListener stateListener;
    private CameraErrorListener errorListener;
    private PictureCallback pictureCallback;
    private PreviewCallback previewCallback;

    public TextureCamera(Context context) {
        super(context);
        init(context);
    }

    public TextureCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor no camera objects are created, so the controller, detector and
        // handler listener stay unset.
        if (isInEditMode()) {
            return;
        }
        cameraController = new CameraController(cameraCallback);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Preview and picture widths default to the screen width in pixels until the setDesire...
        // methods override them.
        cameraController.setDesirePreviewWidth(screenWidth);
        cameraController.setDesirePictureWidth(screenWidth);

        gestureDetector = new GestureDetector(context, gestureListener);

        // Until this link is set, ForwardingHandler drops every message.
        messageHandler.listener = messageListener;
    }

    // ---------------------------------------------------------------------------------------------
    // Outer control API
    // ---------------------------------------------------------------------------------------------
    public final boolean toggleFlash(final boolean on) {
        return cameraController.camera.toggleFlash(on);
    }

    public void setDesirePreviewWidth(int width) {
        cameraController.setDesirePreviewWidth(width);
    }

    public void setDesirePictureWidth(int width) {
        cameraController.setDesirePictureWidth(width);
    }

    public void setEnableTouchFocus(boolean enable) {
        touchFocusEnabled = enable;
    }

    // ---------------------------------------------------------------------------------------------
    // Touch focus
    // ---------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch focus on, every event goes to the detector, bypassing the default View touch
        // handling.
        if (!touchFocusEnabled) {
            return super.onTouchEvent(event);
        } else {
            return gestureDetector.onTouchEvent(event);
        }
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public final boolean onDown(MotionEvent e) {
            // Returning true on down lets the detector receive the rest of the gesture and confirm
            // a single tap.
            return true;
        }

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            // Focus needs a known preview, so taps before the first preview message are ignored.
            if (previewFrame == null) {
                return false;
            }

            float x = e.getX() * scaleX;
            float y = e.getY() * scaleY;

            // For a 1080x1920 surface the scale is 0.5625, so a tap at (540, 960) becomes (303.75,
            // 540) within a 607x1080 area.
            cameraController.camera.focus((int) (surfaceWidth * scaleX), (int) (surfaceHeight * scaleY), x, y);
            return true;
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Message Convert
    // ---------------------------------------------------------------------------------------------
    public interface MessageListener {
        void onMessage(Message msg);
    }

    /**
     * Takes an explicit looper, such as that of cameraThread, and forwards messages only when a
     * listener is set.
     */
    public static final class CameraMessageHandler extends Handler {
        public MessageListener listener;

        public CameraMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message message) {
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }

    public static final class ForwardingHandler extends Handler {
        MessageListener listener;

        @Override
        public final void handleMessage(Message message) {
            if (listener != null) {
                listener.onMessage(message);
            }
        }
    }

    private final MessageListener messageListener = new MessageListener() {
        @Override
        public final void onMessage(Message message) {
            switch (message.what) {
                // obj holds the PreviewFrame, arg1 the orientation in degrees, and arg2 equal to 1
                // marks front-facing; the transform is updated before listeners hear the new size.
                case 1001: {
                    previewFrame = (PreviewFrame) message.obj;
                    orientation = message.arg1;
                    frontFacing = message.arg2 == 1;

                    updateTransform();

                    if (stateListener != null) {
                        stateListener.onPreviewSizeChanged(orientation, frontFacing, previewFrame.width, previewFrame.height);
                    }
                }
                break;
                case 1002: {
                    if (errorListener != null) {
                        errorListener.onInitFailed();
                    }
                }
                break;
                case 1003: {
                    if (errorListener != null) {
                        errorListener.onReopenFailed();
                    }
                }
                break;
                case 1004: {
                    if (errorListener != null) {
                        errorListener.onPreviewFailed();
                    }
                    // After reporting, the camera is opened again while the surface exists, so
                    // each such message triggers another open attempt.
                    if (isAvailable()) {
                        cameraController.openCamera(cameraId, getSurfaceTexture());
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Camera event callback
    // ---------------------------------------------------------------------------------------------
    public final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
            // The size is stored before opening so updateTransform and touch focus have it when
            // the preview arrives.
            surfaceWidth = width;
            surfaceHeight = height;

            cameraController.openCamera(cameraId, surface);
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;

            // Only the transform is recomputed; the camera stays open.
            updateTransform();
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // A camera still open (its thread runs until onStopped) is closed first, so it no
            // longer streams into the surface. Returning true lets the TextureView release the
            // SurfaceTexture itself.
            if (cameraThread != null) {
                cameraController.cameraHelper.release();
            }
            return true;
        }
    };

    private final CameraController.CameraCallback cameraCallback = new CameraController.CameraCallback() {
        @Override
        public final void onReady() {
            if (stateListener != null) {
                stateListener.onCameraReady();
            }
        }

        @Override
        public final void onBusy() {
            if (stateListener != null) {
                stateListener.onCameraBusy();
            }
        }

        @Override
        public final void onStopped() {
            // Shut down the camera thread and drop its handler
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // quitSafely lets already queued messages run before the looper stops, while
                    // quit drops them; join then waits for the thread to end.
                    cameraThread.quitSafely();
                } else {
                    cameraThread.quit();
                }
                cameraThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared even when join throws, so onSurfaceTextureDestroyed later sees no thread
                // and skips the release.
                cameraThread = null;
                cameraHandler = null;
            }
        }

        @Override
        public final void onPreviewData(byte[] bytes, boolean finished) {
            if (previewCallback != null) {
                previewCallback.onPreviewData(bytes, finished);
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Transform
    // ---------------------------------------------------------------------------------------------
    public final void updateTransform() {
        if (previewFrame == null) {
            return;
        }

        Matrix matrix = new Matrix();
        float centerX = surfaceWidth / 2.0f;
        float centerY = surfaceHeight / 2.0f;

        // The width/height ratio scales both axes; a 1080x1920 surface gives 0.5625.
        float size = (float) surfaceWidth / (float) surfaceHeight;
        scaleX = size;
        scaleY = size;

        // Rotate by the camera orientation, mirrored for the front camera
        int rotation;
        if (frontFacing) {
            // Front camera: 270 becomes 90, and 0 stays 0 because the outer % 360 maps 360 to 0.
            // Back camera: 90 stays 90 and -90 becomes 270.
            rotation = (360 - (orientation % 360)) % 360;
        } else {
            rotation = (orientation + 360) % 360;
        }
        // Both steps pivot on the surface centre, and postScale applies the scale after the
        // rotation.
        matrix.setRotate(rotation, centerX, centerY);
        matrix.postScale(scaleX, scaleY, centerX, centerY);
        setTransform(matrix);
    }

    // ---------------------------------------------------------------------------------------------
    // Listener
    // ---------------------------------------------------------------------------------------------
    public void setCameraStateListener(CameraStateListener listener) {
        this.stateListener = listener;
    }

    public void setCameraErrorListener(CameraErrorListener listener) {
        this.errorListener = listener;
    }

    public void setPictureCallback(PictureCallback pictureCallback) {
        this.pictureCallback = pictureCallback;
    }

    public void setPreviewCallback(PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }
}
