/*
 * Opens a media file, selects its first video track, and reports that track's width, height and
 * duration. startDecoding creates a decoder for the track's MIME type that renders into a
 * caller-supplied Surface. openSource must return true before any other method, since all of them
 * read format. codec, extractor and inputEnded are public for a caller that drives the decode
 * loop.
 */
package com.velvoto.estel.recorder.decode;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

import static android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;

@TargetApi(JELLY_BEAN_MR2)
public final class VideoDecoder {
    public MediaCodec codec = null;
    public MediaExtractor extractor;
    private MediaFormat format;
    private int selectedTrack = -1;
    public boolean inputEnded = false;

    /**
     * Returns false when the source cannot be opened or has no track whose MIME type starts with
     * "video/".
     */
    public final boolean openSource(String filename) {
        boolean result = false;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(filename);
        } catch (IOException e) {
            e.printStackTrace();
            extractor = null;
            return result;
        }

        int numTracks = extractor.getTrackCount();
        for (int trackIdx = 0; trackIdx < numTracks; trackIdx++) {
            MediaFormat format = extractor.getTrackFormat(trackIdx);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                selectedTrack = trackIdx;
                break;
            }
        }

        if (selectedTrack >= 0) {
            extractor.selectTrack(selectedTrack);
            format = extractor.getTrackFormat(selectedTrack);
            result = true;
        }
        return result;
    }

    public final int getVideoHeight() {
        return format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    public final int getVideoWidth() {
        return format.getInteger(MediaFormat.KEY_WIDTH);
    }

    public final long getDuration() {
        return format.getLong(MediaFormat.KEY_DURATION);
    }

    /**
     * Returns false if creating, configuring or starting the decoder throws, in which case codec
     * may still hold the half-set-up instance. Decoded frames go to outputSurface, scaled to fill
     * it and cropped to keep the aspect ratio.
     */
    public final boolean startDecoding(Surface outputSurface) {
        boolean result = false;
        String mime = format.getString(MediaFormat.KEY_MIME);
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, outputSurface, null, 0);
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            codec.start();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
