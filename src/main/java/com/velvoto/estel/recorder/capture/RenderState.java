/*
 * Holds the GL objects for one render pass: an EglCore created with no shared context, a 4x4
 * texture matrix, and surface, renderer and window fields that callers fill in.
 */
package com.velvoto.estel.recorder.capture;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.os.Build;

import li.etc.glcamera.gles.EglCore;
import li.etc.glcamera.gles.TextureRenderer;
import li.etc.glcamera.gles.WindowSurface;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class RenderState {
    public final float[] textureMatrix = new float[16];
    public EglCore eglCore;
    public SurfaceTexture surfaceTexture;
    public TextureRenderer textureRenderer;
    public WindowSurface windowSurface;

    public RenderState() {
        eglCore = new EglCore(null);
    }
}
