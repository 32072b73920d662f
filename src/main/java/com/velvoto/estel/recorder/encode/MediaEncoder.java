/*
 * Base for the audio and video encoders that share one MediaMuxerWrapper. drainEncoder pulls
 * encoded output and registers this track when the output format first appears. It starts the
 * muxer once two tracks exist, rebases timestamps per track and writes samples. When every added
 * track has finished, it releases the muxer. All muxer bookkeeping is changed inside
 * synchronized(muxer), so drains from the two encoders do not interleave. Subclasses must set
 * codec and bufferInfo before draining.
 */
package com.velvoto.estel.recorder.encode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

@TargetApi(JELLY_BEAN_MR2)
public class MediaEncoder {
    protected final int timeoutUs = 1000;
    protected MediaCodec codec;
    protected final MediaMuxerWrapper muxer;
    protected MediaCodec.BufferInfo bufferInfo;
    protected int trackIndex = -1;
    /**
     * Volatile so a stop requested from another thread is seen by the next drain.
     */
    protected volatile boolean endOfStreamRequested = false;
    /**
     * Never reset, so it accumulates across calls made with endOfStream true.
     */
    private int stallCount = 0;

    protected MediaEncoder(MediaMuxerWrapper muxer) {
        this.muxer = muxer;
    }

    public void requestStop() {
        endOfStreamRequested = true;
    }

    /**
     * With endOfStream false, the loop returns at the first try-again result. With it true, the
     * loop keeps polling. After more than 10 try-again results, it counts this track as finished
     * and releases the muxer if all tracks are done.
     */
    public final void drainEncoder(boolean endOfStream) {
        final int TIMEOUT_USEC = 1000;

        synchronized (muxer) {
            ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();

            while (true) {
                int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (endOfStream) {
                        stallCount++;
                        if (stallCount > 10) {
                            muxer.finishedTracks++;
                            if (muxer.shouldRelease()) {
                                muxer.release();
                            }
                            break;
                        }
                        continue;
                    }
                    break;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encoderOutputBuffers = codec.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    final MediaFormat newFormat = codec.getOutputFormat();
                    // A second format change after the muxer has started throws.
                    if (muxer.started) {
                        throw new RuntimeException("format changed twice");
                    }
                    final int trackIndex = muxer.muxer.addTrack(newFormat);
                    muxer.addedTracks++;
                    // the muxer starts once both the audio and the video track are added
                    if (muxer.addedTracks == 2) {
                        muxer.muxer.start();
                        muxer.started = true;
                        muxer.listener.onStarted();
                    }
                    // Muxer track indices 0 and 1 also index the two-slot timestamp arrays in the
                    // wrapper.
                    this.trackIndex = trackIndex;
                } else if (encoderStatus < 0) {
                   continue;
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Codec config data gets size 0 so it is not written as a sample.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    // Position and limit restrict the buffer to the valid bytes for
                    // writeSampleData.
                    if (bufferInfo.size >= 0) {
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        // Once a stop is requested, the current buffer is flagged end-of-stream,
                        // so it is the last one written and the loop breaks after it.
                        if (endOfStreamRequested) {
                            bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        }

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            muxer.finishedTracks++;
                        }

                        // Output produced before both tracks are added is discarded, because the
                        // muxer has not started.
                        if (!muxer.started) {
                            codec.releaseOutputBuffer(encoderStatus, false);
                        } else {
                            long presentationTimeUs = bufferInfo.presentationTimeUs;

                            // A base of 0 means unset, so the first written sample becomes time 0.
                            // With a first pts of 5,000,000, a later 5,020,000 is written as
                            // 20,000.
                            if (muxer.trackBaseTimeUs[trackIndex] == 0) {
                                muxer.trackBaseTimeUs[trackIndex] = presentationTimeUs;
                                presentationTimeUs = 0;
                            } else {
                                presentationTimeUs -= muxer.trackBaseTimeUs[trackIndex];
                                // Timestamps that do not increase are bumped to the last one plus
                                // 9643 us. A repeat of 40,000 becomes 49,643.
                                if (muxer.lastPtsUs[trackIndex] >= presentationTimeUs) {
                                    presentationTimeUs = muxer.lastPtsUs[trackIndex] + 9643;
                                    muxer.lastPtsUs[trackIndex] = presentationTimeUs;
                                } else {
                                    muxer.lastPtsUs[trackIndex] = presentationTimeUs;
                                }
                            }

                            bufferInfo.presentationTimeUs = presentationTimeUs;
                            muxer.muxer.writeSampleData(trackIndex, encodedData, bufferInfo);

                            codec.releaseOutputBuffer(encoderStatus, false);
                            // Releases the muxer once finishedTracks has caught up with
                            // addedTracks.
                            if (muxer.shouldRelease()) {
                                muxer.release();
                            }
                        }
                    }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stops and frees the codec. Nulling it makes a second call do nothing.
     */
    public final void release() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}
