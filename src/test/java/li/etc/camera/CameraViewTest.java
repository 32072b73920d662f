/*
 * Checks CameraView's preview handling without a device. Each test sets the view size and posts
 * MESSAGE_PREVIEW_READY straight to messageHandler, with the turn in arg1, 0 or 1 for a back or
 * front camera in arg2, and the preview size as the object. It then idles the main looper so the
 * handler runs. Results are read from the lists that transformListener and faceListener fill.
 */
package li.etc.camera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import li.etc.camera.device.PreviewSize;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CameraViewTest {

    @Test
    public void previewTransformFillsTheViewAndTurnsMirroredCamerasBack() {
        CameraView view = new CameraView(RuntimeEnvironment.getApplication());
        List<CameraView.PreviewTransform> transforms = new ArrayList<>();
        // Each report is appended, so the list keeps one entry per message, in the order the
        // messages were handled.
        view.transformListener = transforms::add;
        view.viewWidth = 1080;
        view.viewHeight = 1920;

        // A back camera turned 90 degrees, then a front camera turned 90 degrees.
        view.messageHandler.obtainMessage(CameraView.MESSAGE_PREVIEW_READY, 90, 0, new PreviewSize(1440, 1080)).sendToTarget();
        view.messageHandler.obtainMessage(CameraView.MESSAGE_PREVIEW_READY, 90, 1, new PreviewSize(1440, 1080)).sendToTarget();
        // Neither message runs until the main looper is idled; after this, both have run in the
        // order they were sent.
        shadowOf(Looper.getMainLooper()).idle();

        // The 1080x1440 upright frame fills 1080 wide, 1440 high: 1920/1440 stretches it over the view.
        assertEquals(1920f / 1440f, transforms.get(0).scale, 1e-4f);
        // The back camera keeps its 90 degree turn.
        assertEquals(90f, transforms.get(0).rotation, 0f);
        // The front camera's same 90 degree turn comes out as 270.
        assertEquals(270f, transforms.get(1).rotation, 0f);
    }

    @Test
    public void aFaceSeenByACameraTurnedAQuarterKeepsItsShapeOnTheView() {
        CameraView view = new CameraView(RuntimeEnvironment.getApplication());
        List<RectF> faces = new ArrayList<>();
        view.faceListener = faces::add;
        view.viewWidth = 1080;
        view.viewHeight = 1920;
        // The preview must be ready first, so the view knows the turn and size that face
        // rectangles are mapped with.
        view.messageHandler.obtainMessage(CameraView.MESSAGE_PREVIEW_READY, 90, 0, new PreviewSize(1440, 1080)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();

        // A face 288x432 preview pixels at the centre of the sensor (its -1000..1000 space).
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(-200, -400, 200, 400);
        ((Camera.FaceDetectionListener) view.controller.backend).onFaceDetection(new Camera.Face[]{face}, null);
        // The mapped face reaches faceListener only after the main looper runs what the callback
        // posted.
        shadowOf(Looper.getMainLooper()).idle();

        // Turned upright it is 432 wide and 288 high, centred on the view.
        assertEquals(new RectF(324, 816, 756, 1104), faces.get(0));
    }
}
