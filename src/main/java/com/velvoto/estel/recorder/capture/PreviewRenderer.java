/*
 * Preview renderer that, while recording is set, sends each drawn camera frame to a FrameProcessor
 * on its own HandlerThread for readback. onSurfaceCreated hands over the context and texture id as
 * message 1. Each recording draw copies the current face mask and sends message 2 with the texture
 * matrix, and release sends message 3.
 */
package com.velvoto.estel.recorder.capture;

import android.content.Context;
import android.os.HandlerThread;

import com.velvoto.estel.recorder.model.GlContextParams;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;

import li.etc.glcamera.render.BaseRenderer;

public final class PreviewRenderer extends BaseRenderer {
    /**
     * Read under lock in onDrawFrame; callers set it to start or stop per-frame readback.
     */
    public final AtomicBoolean recording = new AtomicBoolean(false);
    public final Object lock = new Object();
    public final HandlerThread thread = new HandlerThread("RecordBackground");
    private final FrameProcessor handler;
    private FaceMaskProvider faceMaskProvider;

    public PreviewRenderer(Context context, FrameProcessor.FrameCallback listener) {
        super(context);
        thread.start();
        handler = new FrameProcessor(thread.getLooper(), listener);
    }

    public final void setFaceMaskProvider(FaceMaskProvider provider) {
        faceMaskProvider = provider;
    }

    @Override
    public final void onSurfaceCreated(EGL10 egl) {
        super.onSurfaceCreated(egl);
        GlContextParams contextParams = new GlContextParams(context, textureId,
                egl != null ? egl.eglGetCurrentContext() : null);
        handler.sendMessage(handler.obtainMessage(1, contextParams));
    }

    @Override
    public final void onSurfaceChanged(EGL10 egl, int w, int h) {
        super.onSurfaceChanged(egl, w, h);
    }

    @Override
    public final void release() {
        super.release();
        handler.sendEmptyMessage(3);
    }

    @Override
    public final void onDrawFrame() {
        super.onDrawFrame();
        synchronized (lock) {
            if (recording.get()) {
                if (faceMaskProvider != null) {
                    handler.faceMaskBitmap = faceMaskProvider.getFaceMaskBitmap();
                    handler.faceMaskRect = faceMaskProvider.getFaceMaskRect();
                }
                handler.sendMessage(handler.obtainMessage(2, textureMatrix));
            }
        }
    }
}
