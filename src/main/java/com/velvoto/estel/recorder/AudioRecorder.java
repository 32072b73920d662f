package com.velvoto.estel.recorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recording work goes through a single-thread executor, so submitted tasks run one at a time in
 * order.
 */
public final class AudioRecorder {
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public AudioRecordCallback callback;
    public com.velvoto.estel.recorder.media.encoder.AudioRecorder pcmRecorder;

    public final void setAudioRecordCallback(AudioRecordCallback callback) {
        // Forwarded at once only if pcmRecorder already exists. Otherwise it is just kept in the
        // field.
        this.callback = callback;
        if (pcmRecorder != null) {
            pcmRecorder.setAudioRecordCallback(this.callback);
        }
    }

    public interface AudioRecordCallback {
        void onAudioData(short[] pcmData);

        void onFileSaved(String savedPath);
    }
}
