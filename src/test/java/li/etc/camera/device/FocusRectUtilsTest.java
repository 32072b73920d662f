/*
 * Checks how FocusRectUtils.calculateFocusRect turns a tap on a 1080x1920 view into a square in
 * the camera's -1000..1000 area. It covers the square's size, its clamping at the edge and the
 * scale factor.
 */
package li.etc.camera.device;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FocusRectUtilsTest {

    /**
     * With scale 1 the square is 75 units wide (-37 to 38). With 1.5 it is 75 × 1.5 = 112.5, which
     * comes out as 112.
     */
    @Test
    public void tapMapsToFocusAreaTurnedAgainstTheView() {
        // A tap in the middle of a portrait view lands in the middle of the camera's area.
        assertEquals(new Rect(-37, -37, 38, 38), FocusRectUtils.calculateFocusRect(540, 960, 1080, 1920, 1920, 1080, 1f));
        // The top left corner of the view is the camera's left bottom: the square is clamped there.
        assertEquals(new Rect(-1000, 963, -925, 1000), FocusRectUtils.calculateFocusRect(0, 0, 1080, 1920, 1920, 1080, 1f));
        // Metering uses a square one and a half times as large.
        assertEquals(112, FocusRectUtils.calculateFocusRect(540, 960, 1080, 1920, 1920, 1080, 1.5f).width());
    }
}
