/*
 * Cuts a time window out of a source video and re-encodes it into the output directory, scaling,
 * turning and cropping the picture to the recorder's frame size and overlaying a watermark image
 * at the top right. clip() opens an FFmpegFrameGrabber, gets the recorder from VideoHelper,
 * optionally builds a scale/transpose/crop filter, then sends each grabbed image through that
 * filter and the watermark filter before recording it, while audio samples go straight to the
 * recorder. Recording stops at end of stream, once the recorder's timestamp passes the window
 * length, or when cancelled is set. A cancelled run deletes the output and returns null; otherwise
 * VideoHelper.extractFrames runs on the output if it exists and the file is returned.
 */
package com.velvoto.estel.recorder.task;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.helper.VideoHelper;

import java.io.File;
import java.util.Locale;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameFilter;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * 视频片段合成
 */
public class VideoClipTask extends AsyncTask<Object, Float, File> {
    public File sourceFile;
    public File outputDir;
    public long startMicros;
    public long endMicros;

    /**
     * Checked once per grabbed frame, so a cancel takes effect at the next frame; it also decides
     * at the end whether the output file is deleted.
     */
    public boolean cancelled;

    /**
     * When source and recorder sizes match and there is no rotation, no crop filter is built and
     * these offsets have no effect.
     */
    public int offsetX;
    public int offsetY;

    /**
     * 合成水印
     */
    private FFmpegFrameFilter watermarkFilter;

    /**
     * outputDir is a directory; the video file inside it comes from VideoHelper. Millisecond times
     * become microseconds, so 1500 becomes 1,500,000. offsetX and offsetY end up, scaled,
     * as the crop x and y offsets.
     */
    public VideoClipTask(File sourceFile, File outputDir, long startTimeMillis, long endTimeMillis, int offsetX, int offsetY) {
        this.sourceFile = sourceFile;
        this.outputDir = outputDir;
        startMicros = startTimeMillis * 1000;
        endMicros = endTimeMillis * 1000;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    protected File doInBackground(Object... params) {
        return clip();
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * A missing source or a negative start returns null before any file is created. An exception
     * after setup begins is logged and deletes the output, yet a run that was not cancelled still
     * returns that File, so callers can receive a path that no longer exists.
     */
    private File clip() {
        if (!sourceFile.exists() || startMicros < 0) {
            return null;
        }

        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }

        File destFile = VideoHelper.getVideoFile(outputDir);

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(sourceFile);
        // BGR24 matches the pixel format set on both filters below and the 3-channel, 8-bit values
        // written onto pulled frames.
        grabber.setPixelFormat(avutil.AV_PIX_FMT_BGR24);

        FFmpegFrameRecorder recorder;
        try {
            grabber.start();

            int srcWidth = grabber.getImageWidth();
            int srcHeight = grabber.getImageHeight();

            // FFmpeg gives the turn as a display rotation, counter-clockwise: -90 for a video shot
            // with the phone upright, whose clockwise rotation tag is 90.
            String rotate = String.valueOf(Math.round(360 - grabber.getDisplayRotation()) % 360);

            // The output frame size comes from whatever VideoHelper.createRecorder configures; the
            // filters below are sized from recorder.getImageWidth() and getImageHeight().
            recorder = VideoHelper.createRecorder(destFile);

            recorder.setFrameRate(grabber.getFrameRate());
            recorder.setSampleRate(grabber.getSampleRate());
            recorder.start();

            // Turns the clockwise rotation into quarter turns: 90 gives 1, 180 gives 2, 270 gives
            // 3, and anything else, 0 included, gives 0. A display rotation of -90 becomes
            // round(360 + 90) % 360 = 90, so angle is 1.
            int angle;
            if (!TextUtils.isEmpty(rotate)) {
                int rotation = Integer.parseInt(rotate);
                switch (rotation) {
                    case 90:
                        angle = 1;
                        break;
                    case 180:
                        angle = 2;
                        break;
                    case 270:
                        angle = 3;
                        break;
                    default:
                        angle = 0;
                        break;
                }
            } else {
                angle = 0;
            }

            FFmpegFrameFilter frameFilter = null;
            int outputWidth = recorder.getImageWidth();
            int outputHeight = recorder.getImageHeight();

            int cropX = offsetX;
            int cropY = offsetY;

            // The filter exists only when size or orientation differ; otherwise grabbed frames go
            // to the watermark filter unchanged.
            if (srcWidth != outputWidth || srcHeight != outputHeight || angle != 0) {
                float srcRatio = srcWidth * 1.0f / srcHeight;
                float outRatio = outputWidth * 1.0f / outputHeight;

                int scaleWidth;
                int scaleHeight;
                String transpose;

                // In FFmpeg's transpose filter dir=1 turns 90° clockwise and dir=2 turns 90°
                // counter-clockwise, so two dir=2 steps give 180°. Each entry ends with a comma so
                // it fits between scale and crop in the filter chain.
                switch (angle) {
                    case 1: {
                        transpose = "transpose=dir=1,";
                        break;
                    }
                    case 2: {
                        transpose = "transpose=dir=2,transpose=dir=2,";
                        break;
                    }
                    case 3: {
                        transpose = "transpose=dir=2,";
                        break;
                    }
                    default: {
                        transpose = "";
                        break;
                    }
                }
                // Scales so the picture covers the output on both axes with its aspect kept,
                // leaving crop to cut the excess. For quarter turns scaling happens before the
                // turn, so the scaled height must cover the output width and the test uses the
                // inverted output ratio: 1920x1080 to a 720x720 output with angle 1 scales to
                // 1280x720, turns to 720x1280 and crops 720x720. With angle 0, 1280x720 to 720x720
                // keeps 1280x720 and crops 720x720.
                switch (angle) {
                    case 1:
                    case 3: {
                        if (srcRatio >= 1 / outRatio) {
                            int newHeight = outputWidth;
                            int newWidth = (int) (newHeight * srcRatio);
                            scaleHeight = newHeight;
                            scaleWidth = newWidth;
                        } else {
                            int newWidth = outputHeight;
                            int newHeight = (int) (newWidth / srcRatio);
                            scaleHeight = newHeight;
                            scaleWidth = newWidth;
                        }
                        break;
                    }
                    default: {
                        if (srcRatio >= outRatio) {
                            int newHeight = outputHeight;
                            int newWidth = (int) (newHeight * srcRatio);
                            scaleHeight = newHeight;
                            scaleWidth = newWidth;
                        } else {
                            int newWidth = outputWidth;
                            int newHeight = (int) (newWidth / srcRatio);
                            scaleHeight = newHeight;
                            scaleWidth = newWidth;
                        }
                        break;
                    }
                }

                // Scale factor taken from heights: 1080 scaled to 720 gives about 0.667, so
                // offsets (300, 60) become crop x 200 and y 40.
                float ratio = scaleHeight * 1.0f / srcHeight;
                cropX = (int) (offsetX * ratio);
                cropY = (int) (offsetY * ratio);

                String cropFormat = "scale=w=%d:h=%d,%s crop=w=%d:h=%d:x=%d:y=%d";
                String desc = String.format(cropFormat, scaleWidth, scaleHeight, transpose, outputWidth, outputHeight, cropX, cropY);
                // The filter's input size is the source size, since it receives frames straight
                // from the grabber.
                frameFilter = new FFmpegFrameFilter(desc, srcWidth, srcHeight);
            }

            if (frameFilter != null) {
                frameFilter.setFrameRate(grabber.getFrameRate());
                frameFilter.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
                frameFilter.start();
            }

            // ffmpeg将水印转成rgb
            String desc = String.format(Locale.ENGLISH, "movie=%s[logo];[in][logo]overlay=x=main_w-overlay_w:y=0:format=rgb[out]",
                    VideoHelper.getWatermarkFile().getAbsolutePath());
            // Sized to the recorder's frame size because its input is either the cropped frames
            // or, with no crop filter, raw frames that already have that size.
            watermarkFilter = new FFmpegFrameFilter(desc, recorder.getImageWidth(), recorder.getImageHeight());
            watermarkFilter.setPixelFormat(avutil.AV_PIX_FMT_BGR24);
            watermarkFilter.start();

            // Window length in microseconds: 2000 ms to 5000 ms gives 3,000,000. It is compared
            // with the recorder's timestamp, not with the grabber's position.
            long duration = (endMicros - startMicros);
            // Seeks only for a positive start; a start of 0 reads from the beginning of the
            // source.
            if (startMicros > 0) {
                grabber.setTimestamp(startMicros);
            }

            float progress;
            while (true) {
                Frame frame = grabber.grab();
                if (frame == null) {
                    break;
                }

                // Read before the current frame is recorded, so both the stop check and the
                // progress reflect what was already written.
                long timestamp = recorder.getTimestamp();
                if (timestamp > duration || cancelled) {
                    break;
                }

                // One grabbed frame may carry image data, audio samples or both, and each is
                // handled on its own.
                if (frame.image != null) {
                    Frame pullFrame;
                    if (frameFilter == null) {
                        pullFrame = frame;
                    } else {
                        frameFilter.push(frame);
                        pullFrame = frameFilter.pull();
                        if (pullFrame != null) {
                            // Marks the pulled frame as 8-bit with 3 channels, matching BGR24,
                            // before it moves to the next stage.
                            pullFrame.imageDepth = Frame.DEPTH_UBYTE;
                            pullFrame.imageChannels = 3;
                        }
                    }
                    if (pullFrame != null) {
                        watermarkFilter.push(pullFrame);
                        Frame filterFrame = watermarkFilter.pull();
                        if (filterFrame != null) {
                            filterFrame.imageDepth = Frame.DEPTH_UBYTE;
                            filterFrame.imageChannels = 3;
                            recorder.record(filterFrame);
                        }
                    }
                }
                if (frame.samples != null) {
                    recorder.recordSamples(frame.samples);
                }

                // Timestamp 1,500,000 of a 3,000,000 window gives 50; the break above keeps the
                // timestamp at or below the window length here.
                progress = (timestamp * 1.0f / duration) * 100;
                publishProgress(progress);
            }

            // Stopping the recorder finishes the output file before frame extraction below reads
            // it.
            recorder.stop();
            recorder.release();
            if (frameFilter != null) {
                frameFilter.release();
            }
            watermarkFilter.release();
        } catch (Exception e) {
            e.printStackTrace();
            FileUtils.deleteFile(destFile);
        } finally {
            try {
                grabber.stop();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        File result;
        // Checked after the grabber is stopped, so a cancelled run discards whatever was written.
        if (cancelled) {
            FileUtils.deleteFile(destFile);
            result = null;
        } else {
            // The file may be gone when an exception deleted it above, so frames are extracted
            // only when it still exists.
            if (destFile.exists()) {
                VideoHelper.extractFrames(destFile, outputDir);
            }
            result = destFile;
        }

        return result;
    }
}
