/*
 * Adds nothing to BaseFilter, so the default OES shaders draw each frame.
 */
package li.etc.glcamera.filter;

import android.content.Context;

/**
 * The plain filter: the camera frame as it is.
 */
public final class CameraFilter extends BaseFilter {
    public CameraFilter(Context context) {
        super(context);
    }
}
