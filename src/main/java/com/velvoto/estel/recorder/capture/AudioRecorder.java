/*
 * Captures 44.1 kHz mono 16-bit microphone audio on a worker thread and feeds it to an
 * AudioEncoder over a shared MediaMuxerWrapper. RecordRunnable.run owns the AudioRecord and loops
 * until quit. On each pass, under its lock, it acts on one of three flags. startRequested builds
 * the encoder over sink and stamps the start time. recording reads and queues one buffer.
 * stopRequested queues a final end-of-stream buffer and releases the encoder. The caller sets sink
 * before raising startRequested, and uses requestStop and requestQuit from other threads; listener
 * callbacks are posted to the main looper.
 */
package com.velvoto.estel.recorder.capture;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.velvoto.estel.recorder.encode.AudioEncoder;
import com.velvoto.estel.recorder.encode.MediaMuxerWrapper;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public final class AudioRecorder {
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public final RecordListener listener;
    public RecordRunnable recordTask;

    public AudioRecorder(RecordListener listener) {
        this.listener = listener;
    }

    public static final class RecordRunnable implements Runnable {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final Object lock = new Object();
        private final AtomicBoolean quitRequested = new AtomicBoolean(false);
        /**
         * Public so a caller can raise it directly. The loop clears it once the encoder is built,
         * so sink must already be set by then.
         */
        public final AtomicBoolean startRequested = new AtomicBoolean(false);
        private final AtomicBoolean recording = new AtomicBoolean(false);
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);
        /**
         * Minimum AudioRecord buffer for the fixed format. Each read fills at most this many
         * bytes, while the AudioRecord itself is given four times this.
         */
        private final int bufferSize;
        public MediaMuxerWrapper sink;
        private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        private static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        RecordListener listener;
        private ByteBuffer buffer;
        /**
         * Microseconds on the System.nanoTime clock, taken when the encoder is created; nowUs
         * measures against it.
         */
        private long startTimeUs;
        private AudioEncoder encoder;

        public RecordRunnable(RecordListener listener) {
            this.bufferSize = AudioRecord.getMinBufferSize(44100, channelConfig, audioEncoding);
            this.listener = listener;
        }

        // Never returns a time earlier than the recording start.
        private long nowUs() {
            long uptime_us = System.nanoTime() / 1000;
            return (uptime_us >= startTimeUs) ? uptime_us : uptime_us + (startTimeUs - uptime_us);
        }

        /**
         * Turns recording off and stopRequested on together, so the loop's next pass takes the
         * stop branch. Returns false and changes nothing when no clip is under way.
         */
        public final boolean requestStop() {
            if (recording.get()) {
                recording.set(false);
                stopRequested.set(true);
                return true;
            }
            return false;
        }

        /**
         * Only sets a flag that the run loop polls; nothing is released here.
         */
        public final void requestQuit() {
            quitRequested.set(true);
        }

        private static void releaseRecord(AudioRecord record) {
            if (record != null) {
                record.release();
            }
        }

        @Override
        public final void run() {
            // Raised to urgent audio priority so reads keep up with the microphone.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            AudioRecord record = null;
            try {
                record = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        44100,
                        channelConfig,
                        audioEncoding,
                        bufferSize * 4);
                // If the microphone can't be opened, quit is set so the loop exits at once and the
                // main thread is told; the finally block still releases the object.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    requestQuit();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onMicrophoneError();
                        }
                    });
                } else {
                    record.startRecording();
                }

                // Runs until quit, but a pending stop keeps it going one more pass so the clip
                // still gets its end-of-stream buffer and release.
                while (!quitRequested.get() || stopRequested.get()) {
                    // Each pass takes at most one branch, checked in order: start before
                    // recording, recording before stop.
                    synchronized (lock) {
                        if (startRequested.get()) {
                            startRequested.set(false);
                            // start recording
                            try {
                                encoder = new AudioEncoder(sink);
                                // Taken after the encoder is built, so sample times count from
                                // about the encoder's creation.
                                startTimeUs = System.nanoTime() / 1000;
                                recording.set(true);
                            } catch (Exception ex) {
                                // A failed encoder leaves recording false, so later passes stay
                                // idle until another start.
                                ex.printStackTrace();
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onAudioStopped();
                                    }
                                });
                            }
                        } else if (recording.get()) {
                            // encode audio samples
                            final int bytes = readBuffer(record);
                            // An empty or failed read is skipped rather than queued.
                            if (bytes <= 0) {
                                continue;
                            }
                            final long timeUs = nowUs();
                            // Pending output is drained without ending the stream, then this
                            // buffer is queued with the end flag off.
                            encoder.drainEncoder(false);
                            encoder.queueSample(buffer, bytes, timeUs, false);
                        } else if (stopRequested.get()) {
                            // stop recording
                            stopRequested.set(false);
                            final int bytes = readBuffer(record);
                            final long timeUs = nowUs();
                            // Order matters: the stop is requested, the last read goes in with the
                            // end-of-stream flag, then the final drain flushes everything before
                            // release.
                            encoder.requestStop();
                            encoder.queueSample(buffer, bytes, timeUs, true);
                            encoder.drainEncoder(true);
                            encoder.release();
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onRecordStopped();
                                }
                            });
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure ends the loop through quit, and the finally block still releases the
                // AudioRecord. A clip under way ends as a stop ends it: the listener is told, and
                // the encoder is drained and released.
                ex.printStackTrace();
                requestQuit();
                if (encoder != null && encoder.getMediaCodec() != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRecordStopped();
                        }
                    });
                    encoder.requestStop();
                    encoder.drainEncoder(true);
                    encoder.release();
                }
            } finally {
                releaseRecord(record);
            }
        }

        private int readBuffer(AudioRecord record) {
            // A new direct buffer per read, so a buffer handed to the encoder is not overwritten
            // by the next read. Negative error codes from read count as 0 bytes. position then
            // flip sets limit to the byte count and position to 0, so a 3528-byte read yields a
            // buffer with limit 3528.
            buffer = ByteBuffer.allocateDirect(bufferSize);
            int bytes = record.read(buffer, bufferSize);
            if (bytes <= 0) bytes = 0;
            buffer.position(bytes);
            buffer.flip();
            return bytes;
        }
    }
}
