/*
 * Decodes a video with FFmpeg and saves 20 evenly spaced frames as JPEG files named cover_0,
 * cover_1 and so on in a "covers" folder under the output directory, turned by the video's rotate
 * metadata. grabCovers starts the grabber, reads frames until the frame counter reaches each
 * cover's target position, copies the RGBA pixels into a Bitmap, rotates and compresses it, and
 * publishes a percentage after each cover. It returns false when the video is missing or decoding
 * throws, and true otherwise, even if the stream ended before every cover was written.
 */
package com.velvoto.estel.recorder.task;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velvoto.estel.helper.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;

/**
 * FFmpegFrameGrabber 抽帧
 */
public class CoverFrameTask extends AsyncTask<Object, Float, Boolean> {
    /**
     * 封面数目
     */
    private final static int CLIP_COVER_SIZE = 20;

    /**
     * 文件夹名称
     */
    private final static String COVERS_DIR = "covers";

    private final File videoFile;
    private final File outputDir;

    public CoverFrameTask(File videoFile, File outputDir) {
        this.videoFile = videoFile;
        this.outputDir = outputDir;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        return grabCovers();
    }

    private Boolean grabCovers() {
        if (!videoFile.exists()) {
            return false;
        }

        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoFile);
        // RGBA matches the byte order Bitmap.Config.ARGB_8888 uses in memory, which lets
        // copyPixelsFromBuffer below take the frame buffer as it is.
        grabber.setPixelFormat(avutil.AV_PIX_FMT_RGBA);

        boolean result;
        try {
            grabber.start();

            String rotate = grabber.getVideoMetadata("rotate");
            // A missing tag means no rotation; a non-numeric tag throws NumberFormatException,
            // which the catch below turns into a false result.
            int angle = TextUtils.isEmpty(rotate) ? 0 : Integer.parseInt(rotate);
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);

            // Frames per cover slot: a 300-frame video gives step 15, so cover i is taken at frame
            // floor(i * 15), that is 0, 15, 30 up to 285. A length of 0 gives step 0, so every
            // target is frame 0 and consecutive frames are used.
            float step = grabber.getLengthInFrames() / (CLIP_COVER_SIZE * 1.0f);
            File coverDir = new File(outputDir, COVERS_DIR);

            FileUtils.deleteRecursively(coverDir);
            coverDir.mkdirs();
            int i = 0;
            while (i < CLIP_COVER_SIZE) {
                // 未到目标帧时跳过
                if (grabber.getFrameNumber() < (int) Math.floor((double) i * step)) {
                    // Reads a video frame with processing turned off just to advance the counter;
                    // null means the stream ended before this target, and the loop stops with
                    // fewer covers.
                    if (grabber.grabFrame(false, true, false, false) == null) {
                        break;
                    }
                    continue;
                }

                Frame frame = grabber.grabImage();
                if (frame == null) {
                    break;
                }

                // A frame without image data leaves i unchanged, so the next pass grabs again for
                // the same cover.
                if (frame.image != null) {
                    Bitmap bitmap = Bitmap.createBitmap(frame.imageWidth, frame.imageHeight, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(((ByteBuffer) frame.image[0]).position(0));

                    // The rotation already swaps width and height for 90 and 270.
                    Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                    // A failed write is only logged; progress is still published and the loop
                    // moves on to the next cover.
                    File file = new File(coverDir, "cover_" + i);
                    FileOutputStream fileOutputStream = null;

                    try {
                        if (file.exists()) {
                            file.delete();
                        }
                        fileOutputStream = new FileOutputStream(file);

                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        FileUtils.closeQuietly(fileOutputStream);
                    }

                    // After cover index 4 this publishes 5 / 20 * 100 = 25.
                    publishProgress((i + 1) / (float) CLIP_COVER_SIZE * 100);
                    i++;
                }
            }

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                // Runs on every path, so a failure after start still stops the grabber.
                grabber.stop();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
