/*
 * Sets up an EGL14 display, an 8-bit RGBA GLES 2 config marked recordable, and a GLES 2 context.
 * WindowSurface uses these package-visible fields to create, bind and swap its surfaces. release
 * undoes all of it in one call.
 */
package li.etc.glcamera.gles;

import android.annotation.TargetApi;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.os.Build;

/**
 * EGL14 display and GLES 2 context whose surfaces can feed a MediaCodec input surface; shared
 * may be null.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class EglCore {
    /**
     * Key of the config attribute that is set to 1 below, so only recordable configs are chosen.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    final EGLDisplay display;
    final EGLConfig config;
    final EGLContext context;

    public EglCore(EGLContext shared) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // One array receives both versions, major at offset 0 and minor at offset 1.
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE}, 0, configs, 0, 1, new int[1], 0);
        config = configs[0];
        // A null shared becomes EGL_NO_CONTEXT, which gives a context that shares objects with no
        // other.
        context = EGL14.eglCreateContext(display, config, shared != null ? shared : EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
    }

    public void release() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(display, context);
        // Frees this thread's EGL state before the display itself is terminated.
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
    }
}
