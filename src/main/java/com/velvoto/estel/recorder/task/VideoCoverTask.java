/*
 * Extracts cover images from a video with hardware decoding: a CoverExtractor opens the file, and
 * extractCovers wires it to a MediaCodec that renders into a SurfaceTexture on an external OES
 * texture, with frame messages handled by a FrameHandler on its own HandlerThread. Covers go into
 * a freshly emptied "covers" folder under the output directory, and CoverExtractor's progress
 * callback is forwarded through publishProgress. extractCovers fills the extractor's public fields
 * in order, from handler and texture to surface and codec, before starting the codec, and
 * releaseDecoder tears down whichever of them exist, whether the run succeeded or threw.
 */
package com.velvoto.estel.recorder.task;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES11Ext;
import android.os.AsyncTask;
import android.os.HandlerThread;
import android.view.Surface;

import com.velvoto.estel.helper.FileUtils;
import com.velvoto.estel.recorder.decode.CoverExtractor;
import com.velvoto.estel.recorder.decode.FrameHandler;

import java.io.File;

import li.etc.glcamera.util.GlTextureUtils;

@TargetApi(18)
public class VideoCoverTask extends AsyncTask<Object, Float, Boolean> {
    /**
     * 文件夹名称
     */
    private final static String COVERS_DIR = "covers";

    private final File videoFile;
    private final File outputDir;

    private CoverExtractor decoder;

    public VideoCoverTask(File videoFile, File parentDir) {
        this.videoFile = videoFile;
        this.outputDir = parentDir;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        return extractCovers();
    }

    private Boolean extractCovers() {
        if (!videoFile.exists()) {
            return false;
        }

        boolean result;
        try {
            String filePath = videoFile.getAbsolutePath();
            decoder = new CoverExtractor();
            decoder.setProgressListener(new CoverExtractor.ProgressListener() {

                @Override
                public void onProgress(float progress) {
                    publishProgress(progress);
                }

            });
            // A failed open becomes an exception so the finally block still releases what the
            // extractor may hold.
            if (!decoder.openVideo(filePath)) {
                throw new Exception("Video error");
            }

            // The track's frame size is reused for the surface texture buffer and for the message
            // sent to the handler once the codec starts.
            int width = decoder.format.getInteger(MediaFormat.KEY_WIDTH);
            int height = decoder.format.getInteger(MediaFormat.KEY_HEIGHT);
            if (decoder.getDuration() <= 0L) {
                throw new Exception("Video Duration <= 0 ");
            }

            // Messages sent to frameHandler are handled on this thread's looper, with the
            // extractor's frameCallback passed in.
            HandlerThread thread = new HandlerThread("FrameGrabber");
            thread.start();
            decoder.frameHandler = new FrameHandler(thread.getLooper(), decoder.frameCallback);
            decoder.transform.setScale(1.0F, -1.0F);
            decoder.textureId = GlTextureUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, null);
            decoder.surfaceTexture = new SurfaceTexture(decoder.textureId);
            decoder.surfaceTexture.setDefaultBufferSize(width, height);
            decoder.surface = new Surface(decoder.surfaceTexture);
            decoder.decoder = MediaCodec.createDecoderByType(decoder.format.getString(MediaFormat.KEY_MIME));
            // The codec renders into the surface rather than returning output buffers, so decoded
            // frames arrive on the SurfaceTexture.
            decoder.decoder.configure(decoder.format, decoder.surface, null, 0);
            decoder.decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            decoder.decoder.start();
            // Sent only after the codec has started, carrying the frame size as the message's two
            // int arguments.
            decoder.frameHandler.sendMessage(decoder.frameHandler.obtainMessage(1, width, height));

            // The folder is emptied only after decoder setup succeeded, so a failed setup leaves
            // earlier covers in place.
            File coverDir = new File(outputDir, COVERS_DIR);
            FileUtils.deleteRecursively(coverDir);
            coverDir.mkdirs();

            decoder.extractCovers(coverDir);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            releaseDecoder();
        }

        return result;
    }

    /**
     * Each null check lets this run after a failure at any setup step. The codec goes first, then
     * the surface texture and surface, then the handler queue is cleared so the final message is
     * the only one left, and the media extractor is released last.
     */
    private void releaseDecoder() {
        if (decoder != null) {
            if (decoder.decoder != null) {
                // A codec whose configure or start failed was never started and cannot be
                // stopped, but it is still released.
                try {
                    decoder.decoder.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                decoder.decoder.release();
            }
            if (decoder.surfaceTexture != null) {
                decoder.surfaceTexture.release();
            }
            if (decoder.surface != null) {
                decoder.surface.release();
            }
            if (decoder.frameHandler != null) {
                decoder.frameHandler.removeCallbacksAndMessages(null);
                decoder.frameHandler.sendMessage(decoder.frameHandler.obtainMessage(3));
            }
            if (decoder.extractor != null) {
                decoder.extractor.release();
            }
        }
    }

}
