/*
 * Drives the app's import screens end to end under Robolectric and checks the files they produce
 * with FFmpeg. A fake MediaStore provider feeds the picker a generated clip, and the picker hands
 * it to the import screen, whose trimmed and cropped result must reach the publish screen with a
 * video and a cover. Helpers chain the same way for every test: newRecordEvent makes a fresh
 * record folder, makeVideo writes a source clip, publishScreen prepares the folder and opens
 * publishing, and importVideo waits for the clip task to start the publish screen. Shadows stand
 * in for a device scheduler, a strict codec and file-Uri image loading.
 */
package com.velvoto.estel.ui.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.R;
import com.velvoto.estel.bus.event.RecordEvent;
import com.velvoto.estel.helper.VideoHelper;
import com.velvoto.estel.instances.PreferenceStore;
import com.velvoto.estel.io.DraftLoadTask;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.recorder.decode.FrameHandler;
import com.velvoto.estel.recorder.widget.CropSlider;
import com.velvoto.estel.recorder.widget.VideoCropView;
import com.velvoto.estel.service.FileService;
import com.velvoto.estel.ui.video.record.RecordScreensTest;
import com.velvoto.estel.ui.Screens;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.List;


/**
 * Gallery import through the real screens: pick, trim and crop with FFmpeg, choose a cover, then
 * publish to the stand-in server or keep a draft.
 */
@RunWith(RobolectricTestRunner.class)
// Every queue of the run takes the scheduler stand-in, as one made under another shadow cannot switch.
@Config(shadows = VideoImportTest.LateWaiterQueue.class)
public class VideoImportTest extends Screens.Base {
    /** The gallery as MediaStore answers it: one row per video on external storage. */
    public static final class Gallery extends ContentProvider {
        /**
         * Path of the clip the provider reports; a test must set it before the picker queries,
         * since query dereferences it for external-storage URIs.
         */
        static File video;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().contains("external")) {
                // MatrixCursor.addRow requires exactly one value per projected column, so the
                // picker's projection must name five columns in the order these values fit.
                cursor.addRow(new Object[]{7, video.getAbsolutePath(), "video/mp4", 10000L, 1L});
            }
            // URIs without "external" get an empty cursor with the same columns, so only one
            // gallery row exists in the whole test.
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickGalleryVideoAndImportTrimmedPart() throws Exception {
        // The file sits under DCIM inside the app's external files folder; makeVideo creates the
        // parent folder first.
        Gallery.video = makeVideo("DCIM/clip.mp4", 640, 360, 10);
        // Registers the provider under MediaStore's authority, so the picker's queries land in
        // Gallery.query.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Without this grant the picker would have no storage permission and could not list the
        // gallery.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecordEvent event = newRecordEvent();

        VideoPickerActivity.start(host, event);
        // The picker is built from the intent the host asked to start, so it receives the same
        // record event.
        VideoPickerActivity picker = Screens.track(Robolectric.buildActivity(VideoPickerActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().visible()).get();
        final RecyclerView grid = (RecyclerView) picker.findViewById(R.id.recycler_view);
        // The grid holds two items for the single gallery row, and the tap goes to position 1; the
        // wait also covers the view holder being laid out before it is clicked.
        Screens.waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.image_view).performClick();

        ShadowMediaMetadataRetriever.addMetadata(Gallery.video.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        VideoImportActivity screen = Screens.track(Robolectric.buildActivity(VideoImportActivity.class,
                shadowOf(picker).getNextStartedActivityForResult().intent).setup().visible()).get();
        Screens.waitFor(() -> screen.endTime == 10000);
        CropSlider slider = ((VideoCropView) screen.findViewById(R.id.video_crop_view)).cropSlider;
        float thumb = screen.getResources().getDimensionPixelSize(R.dimen.crop_thumb_width);
        // The test takes the track between the two thumbs to span 90000 ms. For a slider 1000 px
        // wide with 40 px thumbs, (1000 - 80) / 90000 gives about 0.0102 px per ms, so 3000 ms is
        // about 31 px.
        float pixelsPerMs = (slider.getWidth() - 2 * thumb) / 90000f;
        // Pressing at half a thumb width lands on the left thumb, and the move then drags it to
        // about 3000 ms along the track.
        touch(slider, MotionEvent.ACTION_DOWN, thumb / 2);
        touch(slider, MotionEvent.ACTION_MOVE, thumb + 3000 * pixelsPerMs);
        touch(slider, MotionEvent.ACTION_UP, thumb + 3000 * pixelsPerMs);
        // The window from 2000 to 4000 ms allows for the rounding of pixel positions into
        // milliseconds.
        assertTrue("start " + screen.startTime, screen.startTime > 2000 && screen.startTime < 4000);

        // importVideo taps done and returns the record folder once the publish screen has been
        // requested.
        File dstDir = importVideo(screen);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(VideoHelper.getVideoFile(dstDir))) {
            grabber.start();
            // The 640x360 source comes out as 480x360, so the import crops the frame rather than
            // passing it through.
            assertEquals(480, grabber.getImageWidth());
            assertEquals(360, grabber.getImageHeight());
            // Both lengths are in seconds (the grabber reports microseconds), with 0.7 s of slack
            // for trimming at frame and keyframe boundaries.
            assertEquals((screen.endTime - screen.startTime) / 1000.0, grabber.getLengthInTime() / 1e6, 0.7);
        }
    }

    @Test
    public void tallVideoImports() throws Exception {
        File video = makeVideo("tall.mp4", 360, 640, 7);
        File dstDir = importWhole(video);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(VideoHelper.getVideoFile(dstDir))) {
            grabber.start();
            // A tall 360x640 source also comes out 480x360, the same size as the wide one.
            assertEquals(480, grabber.getImageWidth());
            assertEquals(360, grabber.getImageHeight());
        }
    }

    @Test
    public void videoShotWithThePhoneUprightImportsUpright() throws Exception {
        // The phone stores 640x360 frames and asks for a quarter turn clockwise to show them upright;
        // the stored frames' left half, shown as the top, is white.
        File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "upright.mp4");
        // No audio channels are given, so this file carries video only.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(video, 640, 360, 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFrameRate(15);
            // This stores the quarter-turn display rotation as metadata; the pixels themselves
            // stay in the stored 640x360 layout.
            recorder.setDisplayRotation(-90);
            recorder.start();
            Frame frame = new Frame(640, 360, Frame.DEPTH_UBYTE, 3);
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            for (int p = 0; p < pixels.capacity(); p++) {
                // A byte is white when its offset within the row falls in the first half of the
                // stride, which whitens the left half of each stored frame.
                pixels.put(p, (byte) (p % frame.imageStride < frame.imageStride / 2 ? 255 : 0));
            }
            // 15 fps for 7 s gives 105 frames, matching the 7000 ms end that importWhole sets.
            for (int i = 0; i < 15 * 7; i++) {
                recorder.record(frame);
            }
        }
        File dstDir = importWhole(video);
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(VideoHelper.getVideoFile(dstDir))) {
            grabber.start();
            Frame frame = grabber.grabImage();
            ByteBuffer image = (ByteBuffer) frame.image[0];
            // The crop comes from the top of the upright picture, so it is white across.
            assertTrue((image.get(300 * frame.imageStride + 80 * 3) & 0xff) > 200);
            assertTrue((image.get(300 * frame.imageStride + 400 * 3) & 0xff) > 200);
        }
    }

    /** Robolectric's ImageDecoder cannot open a file Uri, so ImageView decodes the file itself here. */
    @Implements(ImageView.class)
    public static final class ShadowFileImageView extends ShadowView {
        @RealObject
        private ImageView view;

        @Implementation
        protected void setImageURI(Uri uri) {
            // The path of the Uri is decoded as a file, so this works only for file Uris;
            // BitmapFactory.decodeFile returns null when it cannot read the file, leaving the view
            // without a picture.
            view.setImageBitmap(BitmapFactory.decodeFile(uri.getPath()));
        }
    }

    @Test
    @Config(shadows = ShadowFileImageView.class)
    public void coverFrameChosenFromThePublishScreen() throws Exception {
        // Choosing the software path means the covers come from the software decode rather than
        // MediaCodec.
        PreferenceStore.getInstance().setHardWardRecord(false);
        VideoPublishActivity publish = publishScreen(newRecordEvent());
        // Tapping the cover image asks the publish screen to open the cover picker for a result.
        publish.findViewById(R.id.image_view).performClick();
        ShadowActivity.IntentForResult request = shadowOf(publish).getNextStartedActivityForResult();
        assertEquals(55, request.requestCode);
        VideoCoverActivity cover = Screens.track(Robolectric.buildActivity(VideoCoverActivity.class, request.intent).setup().visible()).get();
        File coverDir = new File(cover.workDir, "covers");
        // selectedCover is set once the covers are ready, and by then all 20 files must exist in
        // the covers folder.
        Screens.waitFor(() -> cover.selectedCover != null);
        assertEquals(20, coverDir.list().length);

        View list = cover.findViewById(R.id.video_cover_list_view);
        touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 1);
        ((Toolbar) cover.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0);
        // The touch above lands at the right edge of the cover strip and selects its last cover,
        // and done then returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cover).getResultCode());
        assertEquals(coverDir.listFiles()[19].getName(), cover.selectedCover.getName());
        // The chosen cover's bytes must have been copied into the folder's cover file, not just
        // referenced by name.
        assertArrayEquals(Files.readAllBytes(cover.selectedCover.toPath()),
                Files.readAllBytes(VideoHelper.getCoverFile(cover.workDir).toPath()));
    }

    /** Scheduler stand-in: the thread that asks for a decoded frame is switched out just after asking. */
    @Implements(MessageQueue.class)
    public static final class LateWaiterQueue extends ShadowPausedMessageQueue {
        @Implementation
        protected boolean enqueueMessage(Message msg, long when) {
            // The test is read before enqueueing because, once queued, the message belongs to the
            // queue and may be handled and recycled, clearing its target.
            boolean frameRequest = msg.getTarget() instanceof FrameHandler && msg.what == 2;
            boolean queued = super.enqueueMessage(msg, when);
            if (frameRequest) {
                try {
                    // Sleeping after the message is queued holds back the asking thread, so the
                    // handler can answer before the asker begins waiting for the frame.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the caller still sees the interruption.
                    Thread.currentThread().interrupt();
                }
            }
            return queued;
        }
    }

    /** Device stand-in: as on a device, a codec that was never started cannot be stopped. */
    @Implements(MediaCodec.class)
    public static final class StrictStopCodec extends ShadowMediaCodec {
        /**
         * Set only by native_start on this codec's shadow, so a stop is allowed only after a
         * start.
         */
        private boolean started;

        @Override
        @Implementation
        protected void native_start() {
            super.native_start();
            started = true;
        }

        @Implementation
        protected void native_stop() {
            if (!started) {
                // Surfaces the error a device gives, so a screen that stops a codec whose
                // configure failed is caught here.
                throw new IllegalStateException("stop before start");
            }
        }
    }

    @Test
    @Config(shadows = {ShadowFileImageView.class, RecordScreensTest.SizedEgl14.class, StrictStopCodec.class})
    public void hardwareCoversComeFromFramesReadyBeforeTheWaitAndAnUndecodableVideoClosesTheScreen() throws Exception {
        // Switches the cover screen to the MediaCodec path, which is the path these two shadows
        // stand in for.
        PreferenceStore.getInstance().setHardWardRecord(true);
        VideoCoverActivity cover = hardwareCoverScreen(MediaFormat.MIMETYPE_VIDEO_AVC);
        Screens.waitFor(() -> cover.selectedCover != null);
        // Twenty covers exist even though this thread is held back after each frame request.
        assertEquals(20, new File(cover.workDir, "covers").list().length);

        // The device's decoder refuses this format when configured.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Throwing from onConfigured makes configure fail, so the decoder is never started
                // and StrictStopCodec refuses any stop.
                throw new IllegalArgumentException("unsupported format");
            }
        }));
        VideoCoverActivity refused = hardwareCoverScreen(MediaFormat.MIMETYPE_VIDEO_HEVC);
        // The refusal must end with the screen finishing, not with an exception.
        Screens.waitFor(refused::isFinishing);
    }

    /** The cover screen opened from the publish screen, its video known to the extractor stand-in as the given format. */
    private static VideoCoverActivity hardwareCoverScreen(String mime) throws Exception {
        RecordEvent event = newRecordEvent();
        VideoPublishActivity publish = publishScreen(event);
        // Duration is in microseconds: 3000000 is the 3 s of the clip publishScreen writes.
        MediaFormat format = MediaFormat.createVideoFormat(mime, 480, 360);
        format.setLong(MediaFormat.KEY_DURATION, 3000000L);
        File video = VideoHelper.getVideoFile(new File(event.getDstDirPath()));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.getAbsolutePath()), format, new byte[64]);
        publish.findViewById(R.id.image_view).performClick();
        return Screens.track(Robolectric.buildActivity(VideoCoverActivity.class,
                shadowOf(publish).getNextStartedActivityForResult().intent).setup().visible()).get();
    }

    @Test
    @Config(shadows = ShadowFileImageView.class)
    public void coversOfAVideoTaggedToShowTurnedAreUpright() throws Exception {
        PreferenceStore.getInstance().setHardWardRecord(false);
        RecordEvent event = newRecordEvent();
        VideoPublishActivity publish = publishScreen(event);
        // A 640x360 recording tagged to be shown turned a quarter, so it shows 360x640.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(VideoHelper.getVideoFile(new File(event.getDstDirPath())), 640, 360, 0)) {
            recorder.setFormat("matroska");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setVideoMetadata("rotate", "90");
            recorder.setFrameRate(15);
            recorder.start();
            // 30 frames at 15 fps give 2 s of video.
            for (int i = 0; i < 30; i++) {
                recorder.record(new Frame(640, 360, Frame.DEPTH_UBYTE, 3));
            }
        }
        publish.findViewById(R.id.image_view).performClick();
        VideoCoverActivity cover = Screens.track(Robolectric.buildActivity(VideoCoverActivity.class,
                shadowOf(publish).getNextStartedActivityForResult().intent).setup().visible()).get();
        Screens.waitFor(() -> cover.selectedCover != null);
        Bitmap first = BitmapFactory.decodeFile(cover.selectedCover.getPath());
        // The stored frames are 640x360, so a 360x640 cover shows that the rotate tag was applied.
        assertEquals(360, first.getWidth());
        assertEquals(640, first.getHeight());
    }

    @Test
    public void publishCreatesThePostUnderItsTopicAndSide() throws Exception {
        Screens.login("13800000004", "dave1234");
        VideoPublishActivity publish = publishScreen(newRecordEvent());

        ((Toolbar) publish.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.publish, 0);
        Screens.waitFor(publish::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        JSONObject topicPage = Screens.call(null, "v1/topic/t01", null);
        // The first uuid in the topic's list is taken as the newest post.
        String newest = topicPage.getJSONObject("post_uuids").getJSONArray("list").getString(0);
        JSONObject post = null;
        for (Object p : topicPage.getJSONArray("posts")) {
            // Keeps the post whose uuid matches; if none does, post stays null and the next line
            // fails.
            post = newest.equals(((JSONObject) p).getString("uuid")) ? (JSONObject) p : post;
        }
        assertEquals("u-dave", post.getString("author_uuid"));
        // The standpoint is the 2 that newRecordEvent passes to RecordEvent.
        assertEquals(2, post.getIntValue("standpoint"));
    }

    @Test
    public void keepAsDraftIsListed() throws Exception {
        RecordEvent event = newRecordEvent();
        VideoPublishActivity publish = publishScreen(event);

        ((Toolbar) publish.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.draft, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
        // Keeping a draft returns immediately with the "bundle_draft" action; the files are
        // written afterwards by the service.
        assertEquals("bundle_draft", shadowOf(publish).getResultIntent().getAction());
        // The record info is written by FileService, run here as Android would.
        for (Intent service : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (FileService.class.getName().equals(service.getComponent().getClassName())) {
                // Each started FileService intent is handled synchronously on this thread, so the
                // record info exists before drafts are loaded.
                Robolectric.buildIntentService(FileService.class, service).handleIntent();
            }
        }
        @SuppressWarnings("unchecked")
        List<RecordEvent> drafts = (List<RecordEvent>) new DraftLoadTask().execute().get();
        assertEquals(1, drafts.size());
        assertEquals(event.getDstDirPath(), drafts.get(0).getDstDirPath());
        // The draft keeps the topic given by newRecordEvent.
        assertEquals("t01", drafts.get(0).getTopicBean().getUuid());
    }

    /** Taps done and waits for the clip task to hand over to the publish screen. */
    /** Imports the first seven seconds of a video opened straight from its path. */
    private static File importWhole(File video) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoImportActivity.start(host, video.getAbsolutePath(), newRecordEvent());
        // The screen is set up but not made visible, since no slider gesture is needed.
        VideoImportActivity screen = Screens.track(Robolectric.buildActivity(VideoImportActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup()).get();
        // Setting endTime directly skips the slider and fixes the clip's end at 7 s, which every
        // caller's source reaches.
        screen.endTime = 7000;
        return importVideo(screen);
    }

    private static File importVideo(VideoImportActivity screen) throws Exception {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0);
        // The wait covers the background work only; the hand-off to the publish screen still has
        // to run on the main looper.
        Screens.waitFor(() -> screen.processTask.getStatus() == AsyncTask.Status.FINISHED);
        // Idling the main looper runs the posted completion step, which starts the publish screen
        // that the next line reads.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(VideoPublishActivity.class.getName(), next.getComponent().getClassName());
        File dstDir = new File(screen.recordInfo.getDstDirPath());
        // A non-empty cover file shows the import wrote both outputs before handing over.
        assertTrue(VideoHelper.getCoverFile(dstDir).length() > 0);
        return dstDir;
    }

    /** A record folder as the import leaves it: video.mp4 and cover.jpg. */
    private static VideoPublishActivity publishScreen(RecordEvent event) throws Exception {
        File dstDir = new File(event.getDstDirPath());
        // The folder must exist before the video is moved into it.
        dstDir.mkdirs();
        File video = VideoHelper.getVideoFile(dstDir);
        // makeVideo rewrites source.mp4 on each call, so the move always takes a fresh 3 s 480x360
        // clip.
        Files.move(makeVideo("source.mp4", 480, 360, 3).toPath(), video.toPath());
        // extractFrames must succeed, since the publish screen expects the folder to hold a cover.
        assertTrue(VideoHelper.extractFrames(video, dstDir));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoPublishActivity.start(host, event);
        return Screens.track(Robolectric.buildActivity(VideoPublishActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().visible()).get();
    }

    private static RecordEvent newRecordEvent() {
        // Both reply sides are allowed, so the side chosen by the event is always open.
        Topic topic = JSON.parseObject("{\"uuid\":\"t01\",\"title\":\"Cats or dogs?\",\"text_1\":\"Cats\",\"text_2\":\"Dogs\","
                + "\"allow_reply_blue\":true,\"allow_reply_red\":true}", Topic.class);
        RecordEvent event = new RecordEvent(2, topic, null);
        // A nanoTime folder name gives every event its own folder within one run.
        event.setDstDirPath(new File(VideoHelper.getVideosDir(RuntimeEnvironment.getApplication()),
                String.valueOf(System.nanoTime())).getAbsolutePath());
        return event;
    }

    /** An H.264/AAC mp4 whose colour changes every frame, 15 fps. */
    private static File makeVideo(String name, int width, int height, int seconds) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        // The last argument gives one audio channel, so the file has a mono audio track next to
        // the video.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, 1)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFrameRate(15);
            recorder.setSampleRate(44100);
            recorder.start();
            Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            for (int i = 0; i < seconds * 15; i++) {
                for (int p = 0; p < pixels.capacity(); p++) {
                    // The byte value wraps past 255, so every frame gets a new colour and the
                    // three channels differ by 60: frame 40, channel 2 gives 320 + 120 = 440,
                    // stored as 184.
                    pixels.put(p, (byte) (i * 8 + p % 3 * 60));
                }
                recorder.record(frame);
                // 44100 / 15 = 2940 silent samples per frame keep the audio as long as each 1/15 s
                // frame.
                recorder.recordSamples(ShortBuffer.allocate(44100 / 15));
            }
        }
        return file;
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // downTime and eventTime are the same instant and the y is the view's middle, so only x
        // picks the spot touched; no meta keys are held.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }
}
