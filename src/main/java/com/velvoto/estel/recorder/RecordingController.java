/*
 * Drives the VideoEncoder held in task. requestStop sets its cleanupOnExit flag, while
 * finishRecording pushes the current wall-clock time as a timestamp, sets abortRequested and drops
 * the task. isProcessRunning reports false once no task is held.
 */
package com.velvoto.estel.recorder;

import com.velvoto.estel.recorder.worker.task.VideoEncoder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RecordingController {
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public VideoEncoder task;

    public final void requestStop() {
        if (task != null) {
            task.cleanupOnExit.set(true);
        }
    }

    public final void finishRecording() {
        if (task != null) {
            long pts = System.currentTimeMillis();
            task.pushTimestamp(pts);
            task.abortRequested.set(true);
            task = null;
        }
    }

    public final boolean isProcessRunning() {
        return (task != null) ? task.isProcessRunning() : false;
    }
}
