/*
 * Lays out the files for recordings and exported videos, sets up the FFmpeg recorder used for
 * clips, and makes a cover.jpg for a video. The cover comes either from GPU decoding in
 * saveVideoFrame or from FFmpeg grabbing in extractFrames. Both paths end in saveCover, which
 * deletes any old cover.jpg and covers folder first. getVideosDir and getClipsDir create their
 * folders on demand, while getRecordDir and the parentDir helpers only build paths.
 * getWatermarkFile caches a PNG copy of a drawable on first use.
 */
package com.velvoto.estel.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Surface;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.recorder.capture.FrameExtractor;
import com.velvoto.estel.recorder.decode.FrameHandler;
import com.velvoto.estel.recorder.decode.VideoDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Comparator;

import li.etc.glcamera.util.GlTextureUtils;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

/**
 * 视频工具帮助类
 */
public final class VideoHelper {
    public static File getRecordDir(Context context) {
        // Path only; the directory is created as a side effect of getClipsDir calling mkdirs on
        // clips.
        return new File(FileUtils.getFilesDirectory(context, true), "record");
    }

    public static File getRecordInfoFile(Context context) {
        return new File(getRecordDir(context), ".info");
    }

    public static File getVideosDir(Context context) {
        File file = new File(FileUtils.getUserCacheDirectory(context), "videos");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getClipsDir(Context context) {
        File file = new File(getRecordDir(context), "clips");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getClipFile(Context context, long shootTime) {
        // Clip names come from the shoot time, so 1500 gives clips/1500.mp4 and two clips with the
        // same time share one file.
        return new File(getClipsDir(context), shootTime + ".mp4");
    }

    public static FFmpegFrameRecorder createRecorder(File dest) {
        // Output is 480x360 with one audio channel; 30 fps with a GOP of 30 gives a keyframe about
        // once a second.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(dest, 480, 360, 1);
        recorder.setFrameRate(30);
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setVideoBitrate(800000);
        recorder.setVideoOption("preset", "veryfast");
        recorder.setFormat("mp4");
        recorder.setGopSize(30);

        recorder.setSampleRate(44100);
        recorder.setAudioBitrate(64000);
        return recorder;
    }

    public static File getVideoFile(File parentDir) {
        return new File(parentDir, "video.mp4");
    }

    public static File getCoverFile(File parentDir) {
        return new File(parentDir, "cover.jpg");
    }

    public static File getInfoFile(File parentDir) {
        return new File(parentDir, ".info");
    }

    public static boolean saveVideoFrame(File videoFile, File saveToDir) {
        FrameExtractor extractor = new FrameExtractor();
        try {
            String videoPath = videoFile.getAbsolutePath();
            // Every resource is stored on the extractor, which the finally block releases whether
            // or not a step throws.
            extractor.decoder = new VideoDecoder();
            if (!extractor.decoder.openSource(videoPath)) {
                throw new Exception("Video error");
            }
            int width = extractor.decoder.getVideoWidth();
            int height = extractor.decoder.getVideoHeight();
            long duration = extractor.decoder.getDuration();
            // A zero or negative duration counts as failure, since the cover frame is taken at
            // duration / 2.
            if (duration <= 0) {
                throw new Exception("Video Duration <= 0 ");
            }
            // Started here so its looper can drive FrameHandler, which receives frames through
            // extractor.frameCallback.
            HandlerThread handlerThread = new HandlerThread("FrameGrabber");
            handlerThread.start();
            extractor.handler = new FrameHandler(handlerThread.getLooper(), extractor.frameCallback);

            // A y scale of -1 flips the frame vertically.
            extractor.transformMatrix.setScale(1.0f, -1.0f);

            // 初始化
            extractor.textureId = GlTextureUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, null);
            extractor.surfaceTexture = new SurfaceTexture(extractor.textureId);
            extractor.surfaceTexture.setDefaultBufferSize(width, height);
            extractor.surface = new Surface(extractor.surfaceTexture);
            extractor.decoder.startDecoding(extractor.surface);
            extractor.handler.sendMessage(extractor.handler.obtainMessage(1, width, height));
            // The cover is taken at the midpoint, for example 5000 for a duration of 10000, in the
            // decoder's time unit.
            Bitmap bitmap = extractor.getFrameAt(duration / 2);
            saveCover(saveToDir, bitmap);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            extractor.release();
        }
        return false;
    }

    public static boolean extractFrames(File videoFile, File saveToDir) {
        // Decodes RGBA frames with FFmpeg and saves one as the cover. count is 1, so only
        // extractCount 0 is used and its target frame is floor(0 * scale) = 0. For a 600-frame
        // video scale is 30, yet the first decoded image is still the one saved.
        FFmpegFrameGrabber frameGrabber = new FFmpegFrameGrabber(videoFile);
        try {
            frameGrabber.setPixelFormat(avutil.AV_PIX_FMT_RGBA);
            frameGrabber.start();

            String rotateStr = frameGrabber.getVideoMetadata("rotate");
            // An empty or absent rotate tag means 0; a non-numeric one throws
            // NumberFormatException, which the catch turns into false.
            int rotate = TextUtils.isEmpty(rotateStr) ? 0 : Integer.parseInt(rotateStr);

            final int count = 1;
            final float scale = (float) frameGrabber.getLengthInFrames() / 20.0F;

            int extractCount = 0;

            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            while (extractCount < count) {
                int frameNumber = (int) Math.floor(extractCount * scale);
                int frameUsed = frameGrabber.getFrameNumber();
                Frame frame;
                // Once the grabber has reached the target frame an image is grabbed and saved;
                // before that, frames are read with grabFrame and discarded to move forward.
                if (frameUsed >= frameNumber) {
                    frame = frameGrabber.grabImage();
                    if (frame != null) {
                        if (frame.image != null) {
                            Bitmap bitmap = Bitmap.createBitmap(frame.imageWidth, frame.imageHeight,
                                    Bitmap.Config.ARGB_8888);
                            // The RGBA bytes are copied into an ARGB_8888 bitmap after rewinding
                            // the buffer to position 0.
                            ByteBuffer buffer = (ByteBuffer) frame.image[0];
                            bitmap.copyPixelsFromBuffer(buffer.position(0));

                            Bitmap finalBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                    bitmap.getHeight(), matrix, true);
                            // For 90 or 270 the rotated bitmap is rescaled to swapped sides:
                            // 640x480 rotates to 480x640, then scales to 640x480.
                            if (rotate == 90 || rotate == 270) {
                                finalBitmap = Bitmap.createScaledBitmap(finalBitmap, finalBitmap.getHeight(),
                                        finalBitmap.getWidth(), true);
                            }
                            saveCover(saveToDir, finalBitmap);
                            extractCount++;
                        }
                        // A frame with no image data is passed over without counting it.
                        continue;
                    }
                } else {
                    frame = frameGrabber.grabFrame(false, true, false, false);
                    if (frame != null) {
                        continue;
                    }
                }
                // Reached when a grab returns null before count is met; the grabber is still
                // stopped and true returned.
                break;
            }
            frameGrabber.stop();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the grabber is closed quietly rather than stopped.
            FileUtils.closeQuietly(frameGrabber);
            return false;
        }
    }

    private static void saveCover(File saveToDir, Bitmap bitmap) {
        // save to expected file name
        File coverFile = getCoverFile(saveToDir);

        // cleanup old file
        File coversDir = new File(saveToDir, "covers");
        // Both the old cover.jpg and any covers folder under saveToDir are removed before the new
        // JPEG is written.
        if (coverFile.exists()) {
            FileUtils.deleteFile(coverFile);
        }
        if (coversDir.exists()) {
            FileUtils.deleteRecursively(coversDir);
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(coverFile);
            // JPEG at quality 80; a write error is only printed and never reported to the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FileUtils.closeQuietly(fos);
        }

    }

    public static File getWatermarkFile() {
        File filesDir = FileUtils.getFilesDirectory(App.getContext(), false);
        File wmFile = new File(filesDir, "salalogo_gray.png");

        // The PNG is written only once, and later calls return the existing file. If decoding or
        // writing throws, the partial file is deleted so the next call tries again.
        if (!wmFile.exists()) {

            FileOutputStream fos = null;
            try {
                Bitmap salaLogo = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.watermark);
                fos = new FileOutputStream(wmFile);
                salaLogo.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
                FileUtils.deleteFile(wmFile);
            } finally {
                FileUtils.closeQuietly(fos);
            }
        }
        return wmFile;
    }

    /**
     * Orders files by name using String.compareTo, which is case-sensitive and char by char, so
     * "1000.mp4" sorts before "999.mp4".
     */
    public static final class FileNameComparator implements Comparator {
        @Override
        public int compare(Object f1, Object f2) {
            File file1 = (File) f1;
            File file2 = (File) f2;

            return file1.getName().compareTo(file2.getName());
        }
    }
}
