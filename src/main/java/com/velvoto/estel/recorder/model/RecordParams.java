/*
 * Carries the inputs for starting a recording: a start time, the application context, an
 * android.opengl EGLContext to share and a texture id. Fields are set only in the constructor and
 * exposed through getters, so an instance does not change after creation.
 */
package com.velvoto.estel.recorder.model;

import android.content.Context;
import android.opengl.EGLContext;

public final class RecordParams {
    private Context applicationContext;
    private EGLContext sharedEGLContext;
    private long startTime;
    private int textureId;

    public RecordParams(long startTime, Context applicationContext, EGLContext sharedEGLContext, int textureId) {
        this.startTime = startTime;
        this.applicationContext = applicationContext;
        this.sharedEGLContext = sharedEGLContext;
        this.textureId = textureId;
    }

    public final EGLContext getSharedEGLContext() {
        return sharedEGLContext;
    }

    public final Context getApplicationContext() {
        return applicationContext;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final int getTextureId() {
        return textureId;
    }
}
