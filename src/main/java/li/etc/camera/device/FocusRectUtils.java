/*
 * Converts a tap in view pixels into a square camera area in the -1000..1000 space used for focus
 * and metering. It assumes the preview is turned a quarter against the view and fills the view
 * width.
 */
package li.etc.camera.device;

import android.graphics.Rect;

public final class FocusRectUtils {

    public static Rect calculateFocusRect(float x, float y, int viewWidth, int viewHeight, int previewWidth, int previewHeight, float multiplier) {
        // Side length in area units: 50 * 1.5 * multiplier truncated, so 75 at 1.0 and 112 at 1.5.
        int tapAreaSize = Float.valueOf(50 * 1.5f * multiplier).intValue();

        // View-space length of the preview's long side: a 1080-wide view and a 1440x1080 preview
        // give 1080 / 1080 * 1440 = 1440.
        float ratioX = (float) viewWidth / previewHeight;
        ratioX *= previewWidth;

        // The camera's area axes are turned against the view: the tap's y gives the area's x
        final float offsetX = (ratioX - viewHeight) / 2;
        final float centerX = (offsetX + y) / ratioX * 2000 - 1000;
        // A tap at y 960 gives centerX (-240 + 960) / 1440 * 2000 - 1000 = 0, and x 540 on a 1080
        // view gives centerY 0.
        final float centerY = (viewWidth - x) / (float) viewWidth * 2000 - 1000;

        // The top-left corner is clamped into range and the far edges are clamped again, so an
        // area near an edge can come out smaller. A centre of 0 with size 75 gives -37 to 38.
        int left = clamp((float) clamp((int) centerX - tapAreaSize / 2));
        int top = clamp((float) clamp((int) centerY - tapAreaSize / 2));
        int right = clamp((float) (left + tapAreaSize));
        int bottom = clamp((float) (tapAreaSize + top));

        return new Rect(left, top, right, bottom);
    }

    private static int clamp(float x) {
        if (x > 1000) {
            return 1000;
        } else if (x < -1000) {
            return -1000;
        } else {
            return Math.round(x);
        }
    }

    private static int clamp(int x) {
        if (x > 1000) {
            return 1000;
        } else if (x < -1000) {
            return -1000;
        } else {
            return x;
        }
    }
}
