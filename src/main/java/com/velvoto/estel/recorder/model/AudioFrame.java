/*
 * Pairs a block of audio samples with a timestamp that VideoEncoder treats as milliseconds.
 */
package com.velvoto.estel.recorder.model;

public final class AudioFrame {
    public final long timestamp;
    public final short[] samples;

    public AudioFrame(short[] samples, long timestamp) {
        this.samples = samples;
        this.timestamp = timestamp;
    }
}
