/*
 * Wraps one MP4 MediaMuxer together with the state the two encoders share. That state is a started
 * flag, counts of added and finished tracks, and per-track base and last timestamps in two-slot
 * arrays indexed by muxer track index. MediaEncoder changes these package-private fields while
 * holding this object's lock. The listener hears when muxing starts and when the muxer is
 * released.
 */
package com.velvoto.estel.recorder.encode;

import android.annotation.TargetApi;
import android.media.MediaMuxer;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

@TargetApi(JELLY_BEAN_MR2)
public final class MediaMuxerWrapper {
    final MediaMuxer muxer;
    boolean started;
    long[] trackBaseTimeUs = new long[2];
    final long[] lastPtsUs = new long[2];
    int addedTracks;
    int finishedTracks;
    final MuxerListener listener;

    public MediaMuxerWrapper(String path, MuxerListener listener) throws Exception {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        started = false;
        addedTracks = 0;
        finishedTracks = 0;
        for (int i = 0; i < trackBaseTimeUs.length; i++) {
            trackBaseTimeUs[i] = 0;
        }

        for (int i = 0; i < lastPtsUs.length; i++) {
            lastPtsUs[i] = 0;
        }

        this.listener = listener;
    }

    /**
     * True once as many tracks have finished as were added, which includes the case of none added.
     */
    final boolean shouldRelease() {
        return this.addedTracks <= this.finishedTracks;
    }

    /**
     * Release errors are only printed, and the listener is still notified.
     */
    final void release() {
        try {
            muxer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        listener.onReleased();
        started = false;
    }

    public interface MuxerListener {
        void onStarted();

        void onReleased();
    }
}
