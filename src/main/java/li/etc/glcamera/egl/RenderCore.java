/*
 * Sets up an EGL10 display, an 8-bit RGBA config that can render GLES 2, and a GLES 2 context that
 * may share objects with another context; release tears them down. Surfaces built on it read its
 * public display, config and context fields. Every method first checks egl, so without EGL10 no
 * EGL call is made.
 */
package li.etc.glcamera.egl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * EGL10 display and GLES 2 context, made and used on one thread; shared may be null. Without a
 * platform EGL10 (see GpuStandIn) egl and the rest stay null and nothing is done.
 */
public class RenderCore {
    /**
     * Key of the context attribute-list entry that asks for client version 2 when the context is
     * created below.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int EGL_OPENGL_ES2_BIT = 4;
    public final EGL10 egl = GpuStandIn.egl10();
    public final EGLDisplay display;
    public final EGLConfig config;
    public final EGLContext eglContext;

    public RenderCore(EGLContext shared) {
        if (egl == null) {
            display = null;
            config = null;
            eglContext = null;
            return;
        }
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);
        EGLConfig[] configs = new EGLConfig[1];
        egl.eglChooseConfig(display, new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE}, configs, 1, new int[1]);
        // Only one config is requested, so the first match is used.
        config = configs[0];
        // A null shared becomes EGL_NO_CONTEXT, which gives a context that shares objects with no
        // other.
        eglContext = egl.eglCreateContext(display, config, shared != null ? shared : EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
    }

    public void release() {
        if (egl == null) {
            return;
        }
        // The context is made non-current before it is destroyed, so EGL can free it at once
        // rather than when it is next released from this thread.
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(display, eglContext);
        egl.eglTerminate(display);
    }
}
