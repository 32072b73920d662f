/*
 * Runs GL work for preview frame capture on its own looper thread, keyed by message code. Message
 * 1 builds an off-screen EGL setup sharing the caller's context: a SurfaceTexture on the given
 * texture id, a TextureEglSurface over it, and a renderer drawing through a face-mask filter.
 * Message 2 draws the texture with the passed matrix, reads the pixels back and hands them with a
 * wall-clock time to the callback; it needs message 1 to have run. Message 3 releases whatever
 * exists.
 */
package com.velvoto.estel.recorder.capture;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvoto.estel.recorder.filter.WatermarkFaceMaskFilter;
import com.velvoto.estel.recorder.model.GlContextParams;
import com.velvoto.estel.recorder.model.VideoFrame;

import java.nio.ByteBuffer;

import li.etc.glcamera.gles.Egl10Core;
import li.etc.glcamera.gles.EglSurfaceBase;
import li.etc.glcamera.gles.TextureEglSurface;
import li.etc.glcamera.gles.TextureRenderer;

public final class FrameProcessor extends Handler {
    /**
     * Written from the rendering thread before each message 2 is sent and read here on the looper
     * thread.
     */
    Bitmap faceMaskBitmap;
    Rect faceMaskRect;
    private WatermarkFaceMaskFilter imageFilter;
    private final FrameCallback listener;
    private Egl10Core eglCore;
    private TextureRenderer textureRenderer;
    private SurfaceTexture surfaceTexture;
    private EglSurfaceBase windowSurface;
    private int textureId;

    public FrameProcessor(Looper looper, FrameCallback listener) {
        super(looper);
        this.listener = listener;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                GlContextParams params = (GlContextParams) msg.obj;
                textureId = params.textureId;
                surfaceTexture = new SurfaceTexture(textureId);
                surfaceTexture.setDefaultBufferSize(480, 360);
                eglCore = new Egl10Core(params.eglContext);
                windowSurface = new TextureEglSurface(eglCore, surfaceTexture);
                // Made current on this looper thread, so every later draw and readback must also
                // run here.
                windowSurface.makeCurrent();
                imageFilter = new WatermarkFaceMaskFilter(params.context) {
                    @Override
                    public void getGLSLValues() {
                        super.getGLSLValues();
                        // flip vertically
                        Matrix.scaleM(mvpMatrix, 0, 1, -1, 0);
                    }
                };
                textureRenderer = new TextureRenderer(imageFilter);
                break;
            }
            case 2: {
                float[] mtx = (float[]) msg.obj;
                imageFilter.setFaceMask(faceMaskBitmap, faceMaskRect);
                textureRenderer.drawFrame(textureId, mtx);
                ByteBuffer buffer = windowSurface.readPixels();
                // The frame time is System.currentTimeMillis at readback, not the camera frame's
                // own timestamp.
                listener.onFrame(new VideoFrame(buffer, System.currentTimeMillis()));
                break;
            }
            // Null checks let message 3 arrive even if message 1 never ran.
            case 3:
                if (windowSurface != null) {
                    windowSurface.release();
                }
                if (textureRenderer != null) {
                    textureRenderer.release();
                }
                if (eglCore != null) {
                    eglCore.release();
                }
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                }
                break;
            default:
                break;
        }
    }

    public interface FrameCallback {
        void onFrame(VideoFrame frame);
    }
}
