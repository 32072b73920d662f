/*
 * Drives the recording screens (hardware and software paths) through recording, deleting,
 * completing, resuming drafts and launch rules, with real wall-clock time passing. Shadows replace
 * the device codec input surface and the EGL window size, and a counting EGL shadow tracks live
 * encoder contexts. Each test opens a screen with launch and open, which sets up a preview surface
 * and starts a render thread that runs until stopCamera clears pumping. Time moves only through
 * pass and waitFor, which idle the main looper, draw the progress bar and run queued FileService
 * jobs, so clip timing, draft files and cleanup all depend on calling them.
 */
package com.velvoto.estel.ui.video.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.TestServer;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.instances.AccountManager;
import com.velvoto.estel.instances.PreferenceStore;
import com.velvoto.estel.io.ReadDraftTask;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.recorder.RecordingController;
import com.velvoto.estel.recorder.widget.FaceView;
import com.velvoto.estel.service.FileService;
import com.velvoto.estel.ui.Screens;
import com.velvoto.estel.ui.home.HomeActivity;
import com.velvoto.estel.ui.login.LoginRequestActivity;
import com.velvoto.estel.ui.video.VideoPublishActivity;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import li.etc.glcamera.GLCamera;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;



/**
 * The two shadows apply to every test here; one test also counts EGL contexts through
 * CountingEgl14.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordScreensTest.EncoderSurfaceCodec.class, RecordScreensTest.SizedEgl14.class})
public class RecordScreensTest {
    /** Device stand-in: Robolectric's codec gives no input surface; this one gives a plain one. */
    @Implements(MediaCodec.class)
    public static class EncoderSurfaceCodec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            // Wraps a fresh SurfaceTexture, so the encoder always has a surface to render into.
            return new Surface(new SurfaceTexture(0));
        }
    }

    /** GPU stand-in: window surfaces are 480x360, so frames read back from them are blank. */
    @Implements(EGL14.class)
    public static class SizedEgl14 extends ShadowEGL14 {
        @Implementation
        protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int what, int[] value, int offset) {
            // Every attribute other than EGL_WIDTH, including height, is reported as 360.
            value[offset] = what == EGL14.EGL_WIDTH ? 480 : 360;
            return true;
        }
    }

    /** The GPU stand-in above, also counting the EGL14 contexts alive (the camera preview makes none). */
    @Implements(EGL14.class)
    public static class CountingEgl14 extends SizedEgl14 {
        /**
         * Shared by all threads that create or destroy contexts, so it is atomic; a test reads
         * zero once every context made has been destroyed.
         */
        static final AtomicInteger contexts = new AtomicInteger();

        @Implementation
        protected static EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes, int offset) {
            contexts.incrementAndGet();
            // Creation is delegated to ShadowEGL14 after counting, so the screen still gets a
            // usable context.
            return ShadowEGL14.eglCreateContext(display, config, share, attributes, offset);
        }

        @Implementation
        protected static boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
            // The destroy only updates the count and reports success.
            contexts.decrementAndGet();
            return true;
        }
    }

    // The screen under test, set by open or directly by a test, and read by pass to find the
    // progress bar.
    private Activity screen;
    private RecordEvent draft;
    // Clip count before the latest start, so stop can tell when a new clip file has appeared.
    private int clipCount;
    // Volatile because the render thread reads it while the test thread clears it in stopCamera.
    private volatile boolean pumping;

    @BeforeClass
    public static void startServer() {
        TestServer.start();
    }

    @Before
    public void setUp() throws Exception {
        Application app = (Application) App.getContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a single front-facing camera under id 0.
        ShadowCamera.addCameraInfo(0, info);
        // The AAC encoder takes a whole microphone read at once, as device encoders do.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        // The microphone stand-in delivers silence in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // The 20 ms sleep paces reads like a real microphone; returning size reports a
                // full read each time.
                pause(20);
                return size;
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean isBlocking) {
                pause(20);
                return size;
            }
        });
        // Alice, a seed user of the stand-in server, signs in.
        Screens.login("13800000001", "alice123");
    }

    @After
    public void stopCamera() {
        // The render thread is stopped before the screens close, so it stops requesting frames
        // from a view being torn down.
        pumping = false;
        Screens.closeAll();
    }

    @Test
    public void hardwareScreenRecordsTwoClipsDeletesOneAndPublishes() throws Exception {
        recordTwoDeleteOneAndComplete(true);
    }

    @Test
    public void softwareScreenRecordsTwoClipsDeletesOneAndPublishesThenLeavingAsksAndCleansUp() throws Exception {
        recordTwoDeleteOneAndComplete(false);

        // Back does not leave directly; it shows a confirm dialog, and the screen keeps running
        // until its positive button is clicked.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cleanup deletes are FileService jobs, so they must run before the checks that the
        // folders are gone.
        runFileService();
        assertTrue(screen.isFinishing());
        assertFalse(VideoHelper.getRecordDir(App.getContext()).exists());
        assertFalse(new File(draft.getDstDirPath()).exists());
    }

    private void recordTwoDeleteOneAndComplete(boolean hardware) throws Exception {
        open(hardware, launch(hardware, event()));
        View record = screen.findViewById(R.id.video_record_button);
        View complete = screen.findViewById(R.id.video_complete_button);

        start(record);
        // Clips are timed by wall-clock time, so pass really waits the 3000 ms.
        pass(3000);
        // Under 6 s the record can't be completed.
        assertFalse(complete.isEnabled());
        // 3000 + 3300 = 6300 ms is past the 6 s minimum, so complete becomes enabled once the
        // first clip stops.
        pass(3300);
        File first = stop(record);
        assertTrue(complete.isEnabled());
        start(record);
        pass(300);
        // A 300 ms second clip gives the delete step a clip to remove.
        File second = stop(record);
        assertEquals(2, clips().length);

        View delete = screen.findViewById(R.id.video_delete_button);
        delete.performClick();
        // Two taps remove the newest clip, as the wait for the second file to disappear confirms.
        delete.performClick();
        waitFor(() -> !second.exists());
        if (hardware) {
            // The codec stand-in writes no playable mp4, so the clip becomes a real one.
            writeClip(first, 6);
        }
        completeAndPublish(complete);
    }

    @Test
    @Config(shadows = CountingEgl14.class)
    public void hardwareClipLeavesNoEncoderContextBehindOnceStopped() throws Exception {
        // Opens the hardware screen, the path whose encoder makes EGL contexts that the counting
        // shadow sees.
        open(true, launch(true, event()));
        View record = screen.findViewById(R.id.video_record_button);
        start(record);
        pass(500);
        stop(record);
        // The count must fall back to zero after a single short clip is stopped.
        waitFor(() -> CountingEgl14.contexts.get() == 0);
    }

    @Test
    public void homeContinuesTheDraftAndTheNinetySecondCapEndsTheClipThenCompletes() throws Exception {
        RecordEvent saved = event();
        // Folder "1" under the videos folder is the draft's destination, checked after the resume.
        saved.setDstDirPath(new File(VideoHelper.getVideosDir(App.getContext()), "1").getAbsolutePath());
        File info = VideoHelper.getRecordInfoFile(App.getContext());
        info.getParentFile().mkdirs();
        // Writes the saved record info as JSON, which the home screen finds on start and offers to
        // continue.
        Files.write(info.toPath(), JSON.toJSONString(saved).getBytes("UTF-8"));
        // Two earlier clips, 60 s and 29.8 s long as the media store reads them.
        long[] lengths = {60000, 29800};
        for (int i = 0; i < lengths.length; i++) {
            File clip = VideoHelper.getClipFile(App.getContext(), 1000 + i);
            // Each clip is a real 1 s file; the durations the screens see come from the retriever
            // metadata registered next.
            writeClip(clip, 1);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getAbsolutePath()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(lengths[i]));
        }

        PreferenceStore.getInstance().setHardWardRecord(true);
        Activity home = Screens.track(Robolectric.buildActivity(HomeActivity.class).setup()).get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        open(true, shadowOf(home).getNextStartedActivityForResult().intent);
        View record = screen.findViewById(R.id.video_record_button);
        View complete = screen.findViewById(R.id.video_complete_button);
        // Complete is enabled at once because the saved clips already exceed 6 s.
        waitFor(complete::isEnabled);
        // The screen must continue the saved draft, not start a new folder.
        assertEquals(saved.getDstDirPath(), draft().getDstDirPath());

        // The clip stops by itself at 90 s; the next record tap completes instead of recording.
        start(record);
        // The new clip ends on its own after about 200 ms without a second tap on record.
        waitFor(() -> !record.isActivated());
        assertEquals(3, clips().length);
        // The record button is passed in because, at the cap, tapping it completes the record.
        completeAndPublish(record);
    }

    @Test
    public void launchRefusesASideTheTopicClosesAndSendsGuestsToLogin() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A record for side 2 with a reply id, on a topic from event(), which sets only
        // allow_reply_blue.
        RecordEvent red = new RecordEvent(2, event().getTopicBean(), "p1");
        VideoRecordActivity.launch(host, red);
        // The refusal starts no screen and instead shows a dialog with the forbidden message.
        assertNull(shadowOf(host).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(host.getString(R.string.forbidden_publish_opposed_standpoint_with_user), message.getText().toString());

        AccountManager.getInstance().logout();
        VideoRecordActivity.launch(host, event());
        // Once logged out, launch sends the user to the login request screen instead of recording.
        assertEquals(LoginRequestActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void maskPanelListsTheInstalledStickersAndAPickReachesTheFaceView() throws Exception {
        open(true, launch(true, event()));
        screen.findViewById(R.id.video_mask_bottom_button).performClick();
        waitFor(() -> {
            RecyclerView list = screen.findViewById(R.id.recycler_view);
            // The sticker list appears only once the panel is open and filled, so a missing list
            // counts as not ready.
            return list != null && list.getChildCount() == 2;
        });
        RecyclerView stickers = screen.findViewById(R.id.recycler_view);

        stickers.getChildAt(0).performClick();
        // The pick is delivered through the main looper, so it is idled before the face view is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        FaceView face = screen.findViewById(R.id.face_view);
        // The chosen sticker is a numbered png under masks_v1/animal.
        assertTrue(face.getBitmapFilePath().matches(".*/masks_v1/animal/sticker_\\d\\.png"));
        face.onFaceRect(new RectF(100, 100, 200, 200));
        assertNotNull(face.getFaceMaskRect());
        // The face is lost: the recording draws no mask, as the preview shows none.
        face.onFaceRect(null);
        assertNull(face.getFaceMaskRect());

        // Back closes the panel first and keeps the screen.
        screen.onBackPressed();
        // The first back only removes the panel's list from the screen.
        assertNull(screen.findViewById(R.id.recycler_view));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void maskPanelFillsItsListsWhenTheScreenComesBackAfterTheInstall() throws Exception {
        ActivityController<VideoRecordPowerfulActivity> controller = Screens.track(Robolectric.buildActivity(VideoRecordPowerfulActivity.class, launch(true, event())).setup());
        screen = controller.get();
        screen.findViewById(R.id.video_mask_bottom_button).performClick();
        // The user leaves as the panel opens, and its install check ends while the screen is away.
        controller.pause().stop();
        pass(1000);
        controller.start().resume();
        // After resume the lists must fill to the two stickers without another tap.
        waitFor(() -> stickers() == 2);
    }

    @Test
    public void hardwareScreenWithoutRecordInfoCloses() {
        // An empty intent carries no record info, so create alone must finish the screen.
        ActivityController<VideoRecordPowerfulActivity> controller = Robolectric.buildActivity(VideoRecordPowerfulActivity.class, new Intent()).create();
        assertTrue(controller.get().isFinishing());
        // Destroying the controller releases the screen this test never tracked.
        controller.destroy();
    }

    @Test
    public void softwareScreenClosedWithoutBackStopsItsEncoder() throws Exception {
        open(false, launch(false, event()));
        // recordingController is a private field, so it is read by reflection.
        RecordingController encoder = ReflectionHelpers.getField(screen, "recordingController");
        // The encode task exists once recording setup has run, so the executor has work to end.
        waitFor(() -> encoder.task != null);

        // The system closes the screen; the encode thread ends with it.
        Screens.closeAll();
        // Closing the screens, not back, must shut the executor down within 5 s.
        assertTrue(encoder.executor.awaitTermination(5, TimeUnit.SECONDS));
    }

    private int stickers() {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        return list == null ? 0 : list.getChildCount();
    }

    private Intent launch(boolean hardware, RecordEvent event) {
        // The preference is set before launch because it decides which screen class launch starts;
        // open checks that class.
        PreferenceStore.getInstance().setHardWardRecord(hardware);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoRecordActivity.launch(host, event);
        return shadowOf(host).getNextStartedActivityForResult().intent;
    }

    private void open(boolean hardware, Intent intent) throws Exception {
        Class<? extends Activity> type = hardware ? VideoRecordPowerfulActivity.class : VideoRecordActivity.class;
        // Fails early if launch picked the other recording screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        screen = Screens.track(Robolectric.buildActivity(type, intent).setup()).get();
        // The screen's first file jobs write the record info, so they run before draft() reads it.
        runFileService();
        draft = draft();
        // The preview surface appears and the camera draws frames until the test ends.
        final View camera = screen.findViewById(R.id.camera_view);
        SurfaceTexture surface = new SurfaceTexture(0);
        // mSurface is the view's private field, set by reflection so the view holds the texture
        // handed to its listener.
        ReflectionHelpers.setField(camera, "mSurface", surface);
        ((TextureView) camera).getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 640);
        pumping = true;
        new Thread(() -> {
            while (pumping) {
                ((GLCamera) camera).requestRender();
                // Requests a frame about every 33 ms, roughly 30 per second, until pumping is
                // cleared.
                pause(33);
            }
        }).start();
        // The record button becomes enabled only once the camera is running.
        waitFor(() -> screen.findViewById(R.id.video_record_button).isEnabled());
    }

    private void start(View record) throws Exception {
        clipCount = clips().length;
        waitFor(() -> {
            // Tapping inside the wait repeats the tap until the button turns activated, since
            // early taps may not start a clip.
            record.performClick();
            return record.isActivated();
        });
    }

    private File stop(View record) throws Exception {
        record.performClick();
        // Stopping is complete only when the button is off and a new clip file exists, because the
        // file appears after the tap.
        waitFor(() -> !record.isActivated() && clips().length > clipCount);
        File[] after = clips();
        // The last file in sorted order is taken as the clip just recorded.
        return after[after.length - 1];
    }

    /** The tap completes the record: the merged video and its cover go to the draft folder. */
    private void completeAndPublish(View button) throws Exception {
        File video = new File(draft.getDstDirPath(), "video.mp4");
        // The extractor stand-in knows the merged video, so the hardware cover step can decode it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), videoFormat(6), new byte[64]);
        button.performClick();
        // Completing merges the clips in the background, so the test waits until the publish
        // screen is requested.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);

        Intent publish = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(VideoPublishActivity.class.getName(), publish.getComponent().getClassName());
        assertTrue(video.length() > 0);
        // The merged video and its cover must both land in the draft folder.
        assertTrue(new File(draft.getDstDirPath(), "cover.jpg").length() > 0);
    }

    private static RecordEvent event() {
        Topic topic = new Topic();
        topic.setTitle("Cats or dogs");
        topic.setText_1("Cats");
        topic.setText_2("Dogs");
        topic.setAllow_reply_blue(true);
        // Side 1 with no reply id, on a topic that allows only the blue side.
        return new RecordEvent(1, topic, null);
    }

    private static File[] clips() {
        // listFiles returns null when the clips folder is missing, so this needs the folder to
        // exist.
        File[] files = VideoHelper.getClipsDir(App.getContext()).listFiles();
        // Sorting by path puts the clips in name order, which stop relies on to find the newest.
        Arrays.sort(files);
        return files;
    }

    private static RecordEvent draft() {
        // Reads the record info file the screens write through FileService.
        return ReadDraftTask.readDraft(VideoHelper.getRecordInfoFile(App.getContext()));
    }

    private static MediaFormat videoFormat(int seconds) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 480, 360);
        // Duration is in microseconds: 6 seconds gives 6000000.
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        return format;
    }

    /** A small real mp4 clip of blank frames and silence, as the recorders write them. */
    private static void writeClip(File file, int seconds) throws Exception {
        FFmpegFrameRecorder recorder = VideoHelper.createRecorder(file);
        recorder.start();
        Frame frame = new Frame(480, 360, Frame.DEPTH_UBYTE, 4);
        // 30 frames per second of clip, each stamped 33333 µs after the one before.
        for (int i = 0; i < seconds * 30; i++) {
            recorder.setTimestamp(i * 33333L);
            recorder.record(frame);
            // 1470 zero samples go with each frame, so the clip carries silent audio.
            recorder.recordSamples(ShortBuffer.wrap(new short[1470]));
        }
        recorder.stop();
        // The recorder is stopped and released so the file is complete before any reader opens it.
        recorder.release();
    }

    /** Runs the file jobs the screens hand to FileService. */
    private static void runFileService() {
        Intent intent;
        // Handles every started service intent as a FileService job, in start order, until none is
        // left.
        while ((intent = shadowOf((Application) App.getContext()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(FileService.class, intent).handleIntent();
        }
    }

    /** Screens.waitFor, with the display drawing and the file jobs running between checks. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        Screens.waitFor(() -> {
            // pass(0) still makes one full round, since its loop body runs before the time check.
            pass(0);
            return condition.call();
        });
    }

    /**
     * Lets real time pass (the screens time clips by the wall clock) while the main looper runs and
     * the display draws the progress bar, which keeps the count.
     */
    private void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Advances the main looper by 50 ms of scheduled time on each round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View bar = screen != null ? screen.findViewById(R.id.record_progressbar) : null;
            if (bar != null) {
                // The bitmap is at least 1x1 because Bitmap.createBitmap rejects zero sizes before
                // the bar has been laid out.
                bar.draw(new Canvas(Bitmap.createBitmap(Math.max(bar.getWidth(), 1), Math.max(bar.getHeight(), 1), Bitmap.Config.ARGB_8888)));
            }
            runFileService();
            // The real 25 ms sleep lets the recording threads run between rounds.
            pause(25);
        } while (System.currentTimeMillis() < end);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
