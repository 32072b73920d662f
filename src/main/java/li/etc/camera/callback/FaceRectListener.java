package li.etc.camera.callback;

import android.graphics.RectF;

/**
 * Gets the first detected face in view coordinates, or null when no face is found; called on the
 * thread that created the CameraView.
 */
public interface FaceRectListener {
    void onFaceRect(RectF faceRect);
}
