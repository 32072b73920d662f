/*
 * Pulls one decoded video frame at a requested time as a Bitmap. getFrameAt seeks the
 * VideoDecoder's extractor, feeds samples to its codec, and renders the first output frame at or
 * after the target to the codec's output surface. It then sends message 2 to a FrameHandler and
 * blocks on lock until frameCallback stores the bitmap read from the surface texture. The public
 * fields decoder, surfaceTexture, textureId, surface and handler must be set before the first
 * call, and release frees them.
 */
package com.velvoto.estel.recorder.capture;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Build;
import android.view.Surface;

import com.velvoto.estel.recorder.decode.FrameHandler;
import com.velvoto.estel.recorder.decode.VideoDecoder;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class FrameExtractor {
    final Object lock = new Object();
    public VideoDecoder decoder;
    public SurfaceTexture surfaceTexture;
    public int textureId;
    public Surface surface;
    public FrameHandler handler;
    public Matrix transformMatrix = new Matrix();
    public FrameHandler.FrameCallback frameCallback = new FrameHandler.FrameCallback() {
        @Override
        public void onFrame(Bitmap bitmap) {
            frameBitmap = bitmap;
            synchronized (lock) {
                lock.notify();
            }
        }
    };
    Bitmap frameBitmap;

    /**
     * Example: asking for 2,000,000 µs with a sync frame at 1,500,000 µs decodes from 1,500,000,
     * drops every earlier output without rendering, and renders the first output stamped 2,000,000
     * or later. Once input has ended, the next output is rendered whatever its time.
     */
    public final Bitmap getFrameAt(long position) {
        frameBitmap = null;
        decoder.extractor.seekTo(position, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        decoder.inputEnded = false;
        boolean frameRendered = false;
        while (!frameRendered) {
            ByteBuffer[] inputBuffers = decoder.codec.getInputBuffers();
            int inputIndex;
            // Blocks in 10 ms polls until the codec frees an input buffer.
            do {
                inputIndex = decoder.codec.dequeueInputBuffer(10000L);
            } while (inputIndex < 0);
            ByteBuffer inputBuffer = inputBuffers[inputIndex];
            int sampleSize = decoder.extractor.readSampleData(inputBuffer, 0);
            long sampleTime = decoder.extractor.getSampleTime();
            int sampleFlags = decoder.extractor.getSampleFlags();
            // Each pass queues one sample. When no sample remains, an empty end-of-stream buffer
            // is queued instead, and inputEnded lets later outputs through regardless of time.
            if (sampleSize >= 0 && (sampleFlags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) <= 0) {
                decoder.codec.queueInputBuffer(inputIndex, 0, sampleSize, sampleTime, 0);
            } else {
                decoder.codec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                decoder.inputEnded = true;
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int retries = 0;
            // Takes at most one output per sample, allowing up to five extra empty polls before
            // the pass ends and the next sample is fed. Any other negative code, or a try-again
            // after input has ended, keeps polling.
            while (true) {
                int outputIndex = decoder.codec.dequeueOutputBuffer(info, 10000L);
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER && !decoder.inputEnded) {
                    // give up on this sample after a few empty polls
                    if (++retries <= 5) {
                        continue;
                    }
                } else {
                    if (outputIndex < 0) {
                        continue;
                    }
                    if (info.presentationTimeUs < position && !decoder.inputEnded) {
                        decoder.codec.releaseOutputBuffer(outputIndex, false);
                    } else {
                        // render the target frame to the surface
                        decoder.codec.releaseOutputBuffer(outputIndex, true);
                        frameRendered = true;
                    }
                }
                // The extractor moves on only if this pass rendered nothing.
                if (!frameRendered) {
                    decoder.extractor.advance();
                }
                break;
            }
        }
        // Message 2 asks the handler to read the surface texture and return a bitmap through
        // frameCallback.
        // Sent and waited for under lock, where frameCallback notifies once the bitmap is stored.
        synchronized (lock) {
            handler.sendMessage(handler.obtainMessage(2, textureId, 0, surfaceTexture));
            try {
                // Because the message is sent while lock is held, the callback's notify can't run
                // until this wait releases the lock.
                lock.wait();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // transformMatrix is applied with filtering to the full bitmap before it is returned.
        frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0,
                frameBitmap.getWidth(), frameBitmap.getHeight(),
                transformMatrix, true);
        return frameBitmap;
    }

    /**
     * Each resource is null-checked, so release can follow a partly set up extractor.
     */
    public final void release() {
        if (decoder != null) {
            if (decoder.codec != null) {
                decoder.codec.stop();
                decoder.codec.release();
            }
            if (decoder.extractor != null) {
                decoder.extractor.release();
            }
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        if (surface != null) {
            surface.release();
        }
        if (handler != null) {
            // Pending messages are dropped first, so no queued frame request reaches the handler
            // ahead of message 3.
            handler.removeCallbacksAndMessages(null);
            handler.sendMessage(handler.obtainMessage(3));
        }
    }
}
