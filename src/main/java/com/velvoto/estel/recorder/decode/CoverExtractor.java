/*
 * Pulls 20 evenly spaced still frames from a video file and saves each as a JPEG in a directory.
 * openVideo picks the first video track. extractCovers drives the decoder one sample at a time
 * until a frame at or past each target time is rendered to the output surface. It then asks
 * frameHandler, on its own looper thread, to read that frame back as a bitmap, and blocks on lock
 * until frameCallback delivers it. openVideo must return true and decoder, surfaceTexture,
 * textureId, frameHandler and transform must be set before extractCovers, which uses them without
 * null checks.
 */
package com.velvoto.estel.recorder.decode;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.velvoto.estel.helper.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

@TargetApi(JELLY_BEAN_MR2)
public final class CoverExtractor {
    public MediaCodec decoder = null;
    public MediaExtractor extractor;
    public MediaFormat format;
    public int textureId;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public FrameHandler frameHandler;
    public Matrix transform = new Matrix();
    Bitmap frameBitmap;
    private int videoTrackIndex = -1;
    private boolean endOfStream;
    final Object lock = new Object();
    private ProgressListener progressListener;

    public CoverExtractor() {
    }

    /**
     * Returns false if the extractor cannot open the file or no track's MIME type starts with
     * "video/". When several video tracks exist, the first one wins and becomes the selected track
     * whose format is kept.
     */
    public final boolean openVideo(String filename) {
        boolean result = false;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filename);
        } catch (IOException e) {
            e.printStackTrace();
            extractor = null;
            return result;
        }

        int numTracks = extractor.getTrackCount();
        for (int trackIdx = 0; trackIdx < numTracks; trackIdx++) {
            MediaFormat format = extractor.getTrackFormat(trackIdx);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                videoTrackIndex = trackIdx;
                break;
            }
        }

        if (videoTrackIndex >= 0) {
            extractor.selectTrack(videoTrackIndex);
            format = extractor.getTrackFormat(videoTrackIndex);
            result = true;
        }
        return result;
    }

    /**
     * Duration in microseconds from the selected track's format, so this is only usable after
     * openVideo returned true.
     */
    public final long getDuration() {
        return format.getLong(MediaFormat.KEY_DURATION);
    }

    public final void extractCovers(File dir) {
        // Splitting into 21 segments and looping i from 1 to 20 aims at interior points, never the
        // very start. For a 10,500,000 us video, segment is 500,000 and the targets run 500,000,
        // 1,000,000, …, 10,000,000.
        final int SEGMENT_COUNT = 20 + 1;
        long videoDurationUs = getDuration();
        long segment = videoDurationUs / SEGMENT_COUNT;
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        for (int i = 1; i < SEGMENT_COUNT; i++) {
            endOfStream = false;

            final long targetSample = segment * i;

            // Only the first target seeks, to the sync frame before it, because decoding must
            // start from a key frame. Later targets continue forward from the current position,
            // stepping past the sample already fed.
            if (i == 1) {
                extractor.seekTo(targetSample, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            } else {
                extractor.advance();
            }

            boolean targetReached = false;

            // Each pass feeds one sample and checks the output. If the decoded frame is still
            // before the target, the extractor moves to the next sample and the loop repeats.
            while (!targetReached) {
                feedInput(decoderInputBuffers);

                targetReached = drainOutput(targetSample, info);

                if (!targetReached) {
                    extractor.advance();
                    continue;
                }

                // Cleared so the value read after the wait comes from this round's callback.
                frameBitmap = null;

                // Blocks until frameCallback delivers the bitmap drawn by the handler. The request
                // is sent while holding the lock, so the handler's notify cannot come before the
                // wait.
                synchronized (lock) {
                    frameHandler.sendMessage(frameHandler.obtainMessage(2, textureId, 0, surfaceTexture));
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Applies transform to the read-back pixels, with filtering, and replaces the
                // bitmap with the result.
                frameBitmap = Bitmap.createBitmap(frameBitmap,
                        0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), transform, true);

                // Files are named cover_1 to cover_20 without an extension, and any existing file
                // of that name is replaced.
                File coverFile = new File(dir, "cover_" + i);

                FileOutputStream fos = null;
                try {
                    if (coverFile.exists()) {
                        coverFile.delete();
                    }
                    fos = new FileOutputStream(coverFile);
                    frameBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    FileUtils.closeQuietly(fos);
                }

                if (progressListener != null) {
                    // Reports percent done. Cover 5 of 20 gives 5 / 20 × 100 = 25.
                    progressListener.onProgress(i / (float) (SEGMENT_COUNT - 1) * 100);
                }
            }
        }
    }

    /**
     * Retries in 10 ms waits until the decoder frees an input buffer. It then copies the
     * extractor's current sample into it without advancing the extractor. A negative sample size
     * or an end-of-stream flag queues an empty end-of-stream buffer and sets endOfStream, which
     * drainOutput reads.
     */
    private void feedInput(ByteBuffer[] decoderInputBuffers) {
        int inputBufIndex;
        do {
            inputBufIndex = decoder.dequeueInputBuffer(10000L);
        } while (inputBufIndex < 0);

        ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
        int chunkSize = extractor.readSampleData(inputBuf, 0);
        long presentationTimeUs = extractor.getSampleTime();
        int sampleFlags = extractor.getSampleFlags();

        if (chunkSize < 0 || (sampleFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
            decoder.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            endOfStream = true;
        } else {
            decoder.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0);
        }
    }

    /**
     * Polls for one decoded frame in 10 ms waits. Up to 5 try-again results (-1) are tolerated
     * before giving up with false; other negative status codes are retried without being counted.
     * Once endOfStream is set, try-again results are no longer counted, so the loop waits for a
     * buffer.
     */
    private boolean drainOutput(long targetSample, MediaCodec.BufferInfo info) {
        boolean targetReached = false;

        int maxRetryCount = 5;
        int retryCount = 0;
        while (true) {
            int outputBufIndex = decoder.dequeueOutputBuffer(info, 10000L);
            if (outputBufIndex == -1 && !endOfStream) {
                retryCount++;
                if (retryCount > maxRetryCount) {
                    break;
                }
                continue;
            }

            if (outputBufIndex < 0) {
                continue;
            }

            // A frame before the target is dropped unrendered and false is returned. A frame at or
            // past the target, or any frame after end of stream, is rendered to the surface so the
            // SurfaceTexture receives it, and true is returned.
            if (info.presentationTimeUs < targetSample && !endOfStream) {
                decoder.releaseOutputBuffer(outputBufIndex, false);
                break;
            } else {
                targetReached = true;

                decoder.releaseOutputBuffer(outputBufIndex, true);
                break;
            }
        }
        return targetReached;
    }

    public final void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * Runs on the handler's thread. It stores the bitmap before notifying, so extractCovers sees
     * it once its wait returns.
     */
    public FrameHandler.FrameCallback frameCallback = new FrameHandler.FrameCallback() {
        @Override
        public final void onFrame(Bitmap bitmap) {
            frameBitmap = bitmap;
            synchronized (lock) {
                lock.notify();
            }
        }
    };
}
