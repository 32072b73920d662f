/*
 * Runs all GL work for frame read-back on the looper this handler is bound to. Message 1 builds a
 * RenderState: an external texture behind a SurfaceTexture sized arg1 by arg2, a window surface
 * made current, and a full-frame renderer. Message 2 latches the newest image of the
 * SurfaceTexture passed in obj, draws texture arg1 and returns the pixels to callback as a bitmap.
 * Message 3 tears all of this down and ends the looper. Message 1 must be handled before message
 * 2, which dereferences renderer.
 */
package com.velvoto.estel.recorder.decode;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velvoto.estel.App;
import com.velvoto.estel.recorder.capture.RenderState;

import li.etc.glcamera.filter.CameraFilter;
import li.etc.glcamera.gles.FullFrameRect;
import li.etc.glcamera.util.GlTextureUtils;
import li.etc.glcamera.gles.WindowSurface;

public final class FrameHandler extends Handler {
    private final FrameCallback callback;
    private RenderState renderer;

    public FrameHandler(Looper looper, FrameCallback callback) {
        super(looper);
        this.callback = callback;
    }

    // 1: set up the GL state, 2: draw a decoded frame and hand it back as a bitmap, 3: release and quit
    @Override
    public final void handleMessage(Message inputMessage) {
        switch (inputMessage.what) {
            case 1: {
                int width = inputMessage.arg1;
                int height = inputMessage.arg2;
                renderer = new RenderState();
                // The identity matrix stays until message 2 overwrites it with the
                // SurfaceTexture's own transform.
                Matrix.setIdentityM(renderer.textureMatrix, 0);
                // SurfaceTexture content can only be sampled through an external OES texture.
                int textureId = GlTextureUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, null);
                renderer.surfaceTexture = new SurfaceTexture(textureId);
                // Sets the size of the window surface's buffers, and so the dimensions of each
                // bitmap read back.
                renderer.surfaceTexture.setDefaultBufferSize(width, height);
                // Making this surface current binds the GL context to this looper thread, so all
                // later GL calls must arrive here as messages.
                renderer.windowSurface = new WindowSurface(renderer.eglCore, renderer.surfaceTexture);
                renderer.windowSurface.makeCurrent();
                renderer.textureRenderer = new FullFrameRect(new CameraFilter(App.getContext().getApplicationContext()));
                break;
            }
            case 2: {
                SurfaceTexture texture = (SurfaceTexture) inputMessage.obj;
                int textureId = inputMessage.arg1;
                // Latches the latest frame into the texture. The transform is fetched after it so
                // the matrix matches that frame.
                texture.updateTexImage();
                texture.getTransformMatrix(renderer.textureMatrix);
                renderer.textureRenderer.drawFrame(textureId, renderer.textureMatrix);
                // Reads back only after the draw, so the bitmap holds the frame just rendered.
                Bitmap bitmap = renderer.windowSurface.getFrameBitmap();
                callback.onFrame(bitmap);
                break;
            }
            // Releases in reverse of construction, with eglCore last because the window surface
            // depends on it.
            case 3:
                if (renderer != null) {
                    if (renderer.surfaceTexture != null) {
                        renderer.surfaceTexture.release();
                        renderer.surfaceTexture = null;
                    }
                    if (renderer.textureRenderer != null) {
                        renderer.textureRenderer.release();
                    }
                    if (renderer.windowSurface != null) {
                        renderer.windowSurface.release();
                        renderer.windowSurface = null;
                    }
                    if (renderer.eglCore != null) {
                        renderer.eglCore.release();
                        renderer.eglCore = null;
                    }
                }

                // quitSafely still handles messages already due before stopping, while quit
                // discards every pending message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    getLooper().quitSafely();
                } else {
                    getLooper().quit();
                }
                break;
            default:
                break;
        }
    }

    public interface FrameCallback {
        void onFrame(Bitmap bitmap);
    }
}
