/*
 * Encodes mono PCM to AAC-LC at 44.1 kHz and 64 kbps with a codec started in the constructor.
 * Callers push raw audio through queueSample and collect the encoded output with the inherited
 * drainEncoder, which writes it to the shared muxer.
 */
package com.velvoto.estel.recorder.encode;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

@TargetApi(JELLY_BEAN_MR2)
public final class AudioEncoder extends MediaEncoder {
    public AudioEncoder(MediaMuxerWrapper muxer) throws IOException {
        super(muxer);
        bufferInfo = new MediaCodec.BufferInfo();

        // One channel here matches the mono channel mask set below.
        final MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64 * 1000);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public final MediaCodec getMediaCodec() {
        return codec;
    }

    /**
     * Waits at most 1 ms for an input buffer; if none is free, the sample is silently dropped. The
     * remaining bytes of byteBuffer are copied, advancing its position, and length is what the
     * codec is told, so it must equal the bytes copied. A null buffer with endOfStream set and
     * length 0 queues a bare end-of-stream marker.
     */
    public final void queueSample(ByteBuffer byteBuffer, int length, long presentationTimeUs, boolean endOfStream) {
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        int inputBufIndex = codec.dequeueInputBuffer(1000L);
        if (inputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            return;
        }
        if (inputBufIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inputBufIndex];
            buffer.clear();

            if (byteBuffer != null) {
                buffer.put(byteBuffer);
            }

            if (endOfStream) {
                codec.queueInputBuffer(inputBufIndex, 0, length, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                codec.queueInputBuffer(inputBufIndex, 0, length, presentationTimeUs, 0);
            }
        }
    }
}
