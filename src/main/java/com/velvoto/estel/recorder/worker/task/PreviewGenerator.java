/*
 * Pulls evenly spaced frames from a video file, saves each as a square JPEG and reports through a
 * PreviewHandler. run posts 1001 with the frame count and duration, recreates a previews
 * directory, then posts 1002 with the index and path of each saved file. cancel() is checked
 * before each frame; a missing file or a zero or unreadable duration ends the run before any
 * message is sent.
 */
package com.velvoto.estel.recorder.worker.task;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;

import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.MessageCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PreviewGenerator implements Runnable {
    private final PreviewHandler listener;
    private final int sourceSize;
    private final int frameSize;
    private final File videoFile;
    private final File previewDir;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    public PreviewGenerator(File videoFile, PreviewHandler callback, int sourceSize, int frameSize) {
        this.videoFile = videoFile;
        // By default previews go next to the video file.
        previewDir = new File(videoFile.getParent());
        listener = callback;
        this.sourceSize = sourceSize;
        this.frameSize = frameSize;
    }

    public PreviewGenerator(File videoFile, File previewDir, PreviewHandler callback, int sourceSize, int frameSize) {
        this.videoFile = videoFile;
        this.previewDir = previewDir;
        listener = callback;
        this.sourceSize = sourceSize;
        this.frameSize = frameSize;
    }

    /**
     * Sets the stop flag checked before each frame.
     */
    public final void cancel() {
        cancelled.set(true);
    }

    @Override
    public final void run() {
        if (!videoFile.exists()) {
            cancel();
            return;
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        long duration = 0;
        try {
            mmr.setDataSource(videoFile.getAbsolutePath());
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A null or non-numeric value throws here and leaves duration at 0.
            duration = Long.parseLong(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (duration == 0) {
            cancel();
            try {
                mmr.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        long seconds = duration / 1000;
        // Seconds between frames: 90 divided by how many frames fit in sourceSize, e.g. 900 / 90 =
        // 10 gives 9 s; if frameSize exceeds sourceSize the quotient is 0, step is infinite and
        // count becomes 0.
        float step = 90.0f / (sourceSize / frameSize);
        //生成帧数
        int count = (int) Math.ceil((double) seconds / step);
        listener.sendMessage(Message.obtain(listener, 1001, count, 0, duration));
        File dir = new File(previewDir, "previews");
        // Old previews are removed so the folder holds only this run's frames.
        if (dir.exists()) {
            FileUtils.deleteRecursively(dir);
        }
        dir.mkdirs();
        int i = 0, j = 0;
        while (i < count) {
            if (cancelled.get()) {
                return;
            }
            //µs
            Bitmap bitmap = mmr.getFrameAtTime((long) ((i++) * step * 1000 * 1000));
            // Null frames are skipped; j counts only saved files, so 1002 indices stay consecutive
            // while i keeps advancing.
            if (bitmap != null) {
                // Stretched to a frameSize square without keeping the aspect ratio.
                bitmap = Bitmap.createScaledBitmap(bitmap, frameSize, frameSize, false);
                File f = new File(dir, "preview_" + System.currentTimeMillis());
                FileOutputStream out = null;
                try {
                    if (f.exists()) {
                        f.delete();
                    }
                    out = new FileOutputStream(f);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                    out.close();
                    // Posted only after close, so the path names a complete JPEG.
                    listener.sendMessage(Message.obtain(listener, 1002, j++, 0, f.getAbsolutePath()));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Covers the case where compress or flush throws before close is reached.
                    FileUtils.closeQuietly(out);
                }
            }
        }
        try {
            // A failing release is only logged.
            mmr.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final class PreviewHandler extends Handler {
        private MessageCallback listener;

        public PreviewHandler(MessageCallback callback) {
            listener = callback;
        }

        @Override
        public final void handleMessage(Message msg) {
            listener.handleMessage(msg);
        }
    }
}
