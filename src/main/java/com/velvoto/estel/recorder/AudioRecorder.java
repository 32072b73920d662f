package com.velvoto.estel.recorder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Recording work goes through a single-thread executor, so submitted tasks run one at a time in
 * order.
 */
public final class AudioRecorder {
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public AudioRecordCallback audioRecordCallback;
    public com.velvoto.estel.recorder.worker.task.AudioRecorder recordTask;

    public final void setAudioRecordCallback(AudioRecordCallback callback) {
        // Forwarded at once only if recordTask already exists. Otherwise it is just kept in the
        // field.
        this.audioRecordCallback = callback;
        if (recordTask != null) {
            recordTask.setAudioRecordCallback(this.audioRecordCallback);
        }
    }

    public interface AudioRecordCallback {
        void onAudioData(short[] pcmData);

        void onAudioError(String message);
    }
}
