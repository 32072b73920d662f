/*
 * Pairs raw frame pixels with a millisecond timestamp; VideoEncoder copies the buffer into its
 * 480x360 four-channel frame.
 */
package com.velvoto.estel.recorder.model;

import java.nio.ByteBuffer;

public final class VideoFrame {
    public final long timestamp;
    public final ByteBuffer buffer;

    public VideoFrame(ByteBuffer buffer, long timestamp) {
        this.buffer = buffer;
        this.timestamp = timestamp;
    }
}
