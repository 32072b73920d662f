/*
 * Callbacks the capture code makes on the record screen. onMuxerReady is the only one that passes
 * data, a MediaMuxerWrapper.
 */
package com.velvoto.estel.recorder.capture;

import com.velvoto.estel.recorder.encode.MediaMuxerWrapper;

/**
 * What VideoRecorder and AudioRecorder report to the record screen; every call arrives on the main
 * thread.
 */
public interface RecordListener {
    void onVideoStopped();

    void onAudioFinished();

    void onAudioPaused();

    void onMuxerReady(MediaMuxerWrapper muxer);

    void onAudioStopped();

    void onRecordingEnded();

    void onMicrophoneError();

    void onRecordStopped();
}
