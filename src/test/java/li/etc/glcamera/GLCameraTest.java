/*
 * Drives GLCamera against Robolectric's ShadowCamera. setUp registers a front and a back camera,
 * builds a GLCamera with a BaseRenderer and initializes it. It records each CameraStateListener
 * callback as a string, so one assert can check both the order and the values. start then starts
 * the camera and hands the view a SurfaceTexture. Because the render and camera threads post their
 * results to the main looper, awaitEvents pumps that looper until enough callbacks have arrived.
 */
package li.etc.glcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import li.etc.camera.callback.CameraStateListener;
import li.etc.glcamera.render.BaseRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GLCameraTest {
    /**
     * Filled on the main looper by the listener set in setUp. The tests compare its toString, so
     * the order of entries matters.
     */
    private final List<String> events = new ArrayList<>();
    private GLCamera camera;

    @Before
    public void setUp() {
        // The front camera comes first, the back camera second.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        camera = new GLCamera(RuntimeEnvironment.getApplication());
        camera.setRenderer(new BaseRenderer(RuntimeEnvironment.getApplication()));
        camera.initialize();
        camera.setCameraStateListener(new CameraStateListener() {
            @Override
            public void onCameraOpened() {
                events.add("opened");
            }

            @Override
            public void onPreviewSizeChanged(int width, int height) {
                events.add(width + "x" + height);
            }

            @Override
            public void onCameraStopped() {
                events.add("stopped");
            }
        });
    }

    @After
    public void tearDown() {
        camera.releaseCamera();
        // Removes the cameras that setUp added to the shadow, so the next test starts with the
        // same two.
        ShadowCamera.clearCameraInfo();
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** Starts the camera as the record screens do and hands the view its surface. */
    private void start(int desiredPreviewWidth) {
        camera.setDesirePreviewWidth(desiredPreviewWidth);
        camera.startCamera();
        // Opening starts only once the surface exists; the 720x960 size is what the view reports.
        camera.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 960);
        // Two events are expected: the chosen preview size, then the open.
        awaitEvents(2);
    }

    /** The render and camera threads run on their own; their results arrive on the main looper. */
    private void awaitEvents(int count) {
        // The 5 second bound lets a test that never gets its callbacks fall through to its asserts
        // instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the render and camera threads a chance to run between looper idles.
            Thread.yield();
        }
    }

    @Test
    public void opensTheFrontCameraAndReportsTheSmallestFittingPreviewSize() {
        // Robolectric's camera lists 320x240 and 640x480: both are at least 240 high and 4:3.
        start(240);

        // The size is reported before the open. With 240 asked for, 320x240 is the smallest listed
        // size that fits.
        assertEquals("[320x240, opened]", events.toString());
        // Id 0 is the front camera, so a fresh start opens the front one.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void switchingOpensTheCameraFacingTheOtherWay() {
        start(480);

        camera.switchCamera();
        // Five events: the two from start, then stopped, the new size and opened.
        awaitEvents(5);

        assertEquals("[640x480, opened, stopped, 640x480, opened]", events.toString());
        // Id 1 is the back camera added in setUp.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
