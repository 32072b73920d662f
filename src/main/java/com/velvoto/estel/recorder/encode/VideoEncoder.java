/*
 * Encodes frames drawn onto an input surface as H.264 at 480×360, 800 kbps and 30 fps, with a key
 * frame every second. Callers render into getInputSurface and collect output through the inherited
 * drainEncoder into the shared muxer.
 */
package com.velvoto.estel.recorder.encode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

@TargetApi(JELLY_BEAN_MR2)
public final class VideoEncoder extends MediaEncoder {
    private Surface inputSurface;

    public VideoEncoder(MediaMuxerWrapper muxer) throws IOException {
        super(muxer);
        bufferInfo = new MediaCodec.BufferInfo();

        final MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 480, 360);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 800000);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start.
        inputSurface = codec.createInputSurface();
        codec.start();
    }

    public final Surface getInputSurface() {
        return inputSurface;
    }

    /**
     * A surface-fed encoder takes no input buffers, so end of input is signalled here. The encoder
     * then emits an end-of-stream flagged buffer for drainEncoder to see.
     */
    @Override
    public final void requestStop() {
        super.requestStop();
        codec.signalEndOfInputStream();
    }
}
