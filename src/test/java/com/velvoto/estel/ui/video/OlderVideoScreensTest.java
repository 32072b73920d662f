/*
 * Runs the video record and trim screens end to end on the JVM. Robolectric shadows supply a front
 * camera, a silent microphone and a video duration, and JavaCV's FFmpeg bindings write and measure
 * real mp4 files. The record test starts the screen from the intent that VideoRecordActivity.start
 * produces and gives its camera view a surface. It then sends render requests from a background
 * thread while recording a little over 6 s, and checks the merged clip handed to the publish
 * screen. The trim test writes a 1 s original and a 3 s processed file, reports a 2 s length, and
 * checks the result is near 2 s. The after hook clears both shadows so that one test's camera and
 * audio source do not reach the next.
 */
package com.velvoto.estel.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.view.TextureView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.R;
import com.velvoto.estel.TestServer;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.ui.Screens;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ShortBuffer;

import li.etc.glcamera.GLCamera;

/**
 * The older record and trim screens, each started by its own intent and run once through today's
 * camera view, encoder, merge and clip tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderVideoScreensTest {
    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Both screens get this event: the record screen through start, the trim screen as a JSON
     * extra.
     */
    private static RecordEvent blueSide() {
        Topic topic = new Topic();
        topic.setTitle("Tea or coffee");
        topic.setText_1("Tea");
        topic.setAllow_reply_blue(true);
        return new RecordEvent(1, topic, null);
    }

    @Test
    public void recordScreenRecordsAClipAndMergesItForPublishing() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera id 0 is registered as front-facing so the screen has a camera to open.
        ShadowCamera.addCameraInfo(0, front);
        // A microphone: silence at 44.1 kHz, a buffer at a time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                try {
                    // Sleeping for as long as the requested samples would take at 44,100 Hz paces
                    // the reads like real capture. For example, 4410 shorts take 100 ms. An
                    // interrupt returns 0 samples.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoRecordActivity.start(host, blueSide());
        // start launches the screen for a result, so its intent is taken from the host's shadow
        // and used to build the real activity.
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        final VideoRecordActivity activity = Robolectric.buildActivity(VideoRecordActivity.class, intent).setup().get();

        final GLCamera camera = (GLCamera) activity.findViewById(R.id.camera_view);
        // The surface a device's window would give the view.
        SurfaceTexture surface = new SurfaceTexture(0);
        // The private field is set before the listener is told, so the view returns this surface
        // when asked for it.
        ReflectionHelpers.setField(TextureView.class, camera, "mSurface", surface);
        camera.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 360);
        final View record = activity.findViewById(R.id.video_record_button);
        // The record button is enabled once the camera is ready.
        Screens.waitFor(() -> record.isEnabled());

        // One clip of a little over the 6 s that complete needs, while the camera delivers frames.
        Thread frames = new Thread(() -> {
            try {
                while (true) {
                    // A sleep of 33 ms between render requests gives about 30 frames a second.
                    camera.requestRender();
                    Thread.sleep(33);
                }
            } catch (InterruptedException e) {
                // recording stopped
            }
        });
        frames.start();
        record.performClick();
        // 6300 ms of wall-clock time gives a clip a little over the 6 s required.
        final long stop = System.currentTimeMillis() + 6300;
        Screens.waitFor(() -> System.currentTimeMillis() > stop);
        record.performClick();
        // Interrupting the thread ends the frame loop.
        frames.interrupt();
        // The bar reports the recorded length when it is drawn, as a display frame would.
        View bar = activity.findViewById(R.id.record_progressbar);
        bar.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        final View complete = activity.findViewById(R.id.video_complete_button);
        // The wait lasts until the complete button becomes enabled.
        Screens.waitFor(() -> complete.isEnabled());

        complete.performClick();
        // Merging runs off the main thread, so this waits until the publish screen has been
        // started.
        Screens.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent publish = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoPublishActivity.class.getName(), publish.getComponent().getClassName());
        // The publish intent carries the record event as JSON, and its destination directory holds
        // the merged video.
        RecordEvent event = JSON.parseObject(publish.getStringExtra("bundle_record_info"), RecordEvent.class);
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(VideoHelper.getVideoFile(new File(event.getDstDirPath())));
        grabber.start();
        // getLengthInTime is in microseconds, so 5,000,000 means 5 s, a margin below the 6.3 s
        // recorded.
        assertTrue(grabber.getLengthInTime() > 5000000L);
        grabber.stop();
        grabber.release();
    }

    /** A real mp4 of the given length: 320x240 at 30 fps with a silent mono track. */
    private static void writeMp4(File file, int seconds) throws Exception {
        // The last argument is the number of audio channels, one here.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 320, 240, 1);
        recorder.setFormat("mp4");
        recorder.setFrameRate(30);
        recorder.setSampleRate(44100);
        recorder.start();
        Frame frame = new Frame(320, 240, Frame.DEPTH_UBYTE, 3);
        for (int i = 0; i < seconds * 30; i++) {
            recorder.record(frame);
            // 1470 samples is 44,100 divided by 30, one video frame's worth of silence, so the
            // audio and video tracks end together.
            recorder.recordSamples(ShortBuffer.wrap(new short[1470]));
        }
        recorder.stop();
        recorder.release();
    }

    @Test
    public void cropScreenTrimsTheVideoToTheSliderRange() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trim");
        dir.mkdirs();
        File videoFile = VideoHelper.getVideoFile(dir);
        // The 1 s original and the 3 s processed file both differ from the 2 s expected, so
        // neither could pass the final check unchanged.
        writeMp4(videoFile, 1);
        File processed = FileUtils.getProcessedFile(videoFile);
        writeMp4(processed, 3);
        // The slider learns the length from the media store's retriever.
        ShadowMediaMetadataRetriever.addMetadata(processed.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCropActivity.class)
                .putExtra("bundle_file_path", videoFile.getAbsolutePath())
                .putExtra("bundle_record_info", JSON.toJSONString(blueSide()));
        final ActivityController<VideoCropActivity> controller = Robolectric.buildActivity(VideoCropActivity.class, intent).setup();
        final VideoCropActivity activity = controller.get();
        // cropEndTime reaching 2000 shows the slider has read the 2000 ms duration.
        Screens.waitFor(() -> activity.cropEndTime == 2000);

        activity.findViewById(R.id.done).performClick();
        Screens.waitFor(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoFile);
        grabber.start();
        long length = grabber.getLengthInTime();
        grabber.stop();
        grabber.release();
        // The bounds are 1.5 s and 2.6 s in microseconds, allowing some slack around the 2 s
        // range.
        assertTrue("length " + length, length > 1500000L && length < 2600000L);
    }
}
