/*
 * Bundles an Android context, a texture id and an EGL10-style EGLContext into one immutable value,
 * unlike RecordParams, which uses android.opengl.EGLContext.
 */
package com.velvoto.estel.recorder.model;

import android.content.Context;

import javax.microedition.khronos.egl.EGLContext;

public final class GlContextParams {
    public final EGLContext eglContext;
    public final Context context;
    public final int textureId;

    public GlContextParams(Context context, int textureId, EGLContext eglContext) {
        this.eglContext = eglContext;
        this.textureId = textureId;
        this.context = context;
    }
}
