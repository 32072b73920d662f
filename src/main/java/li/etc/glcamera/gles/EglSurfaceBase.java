/*
 * Holds one EGL10 surface built on a RenderCore, and can make it current, swap it, report its size
 * and read back its pixels. createWindowSurface must run before the other calls, because the
 * surface field is null until then. Each call first checks core.egl; without EGL10 it returns at
 * once, and the size queries report 0.
 */
package li.etc.glcamera.gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

import li.etc.glcamera.egl.RenderCore;

/**
 * An EGL10 surface of a RenderCore; does nothing when the core has no EGL10 (see GpuStandIn).
 */
public class EglSurfaceBase {
    protected final RenderCore core;
    /**
     * Null until createWindowSurface runs, and again after release.
     */
    private EGLSurface eglSurface;

    protected EglSurfaceBase(RenderCore core) {
        this.core = core;
    }

    /**
     * surface is a Surface, SurfaceTexture or SurfaceHolder.
     */
    protected final void createWindowSurface(Object surface) {
        if (core.egl == null) {
            return;
        }
        // The attribute list holds only its terminator.
        eglSurface = core.egl.eglCreateWindowSurface(core.display, core.config, surface, new int[]{EGL10.EGL_NONE});
    }

    public final void makeCurrent() {
        if (core.egl == null) {
            return;
        }
        // The same surface serves for both drawing and reading, with the core's context.
        core.egl.eglMakeCurrent(core.display, eglSurface, eglSurface, core.eglContext);
    }

    public final void swapBuffers() {
        if (core.egl == null) {
            return;
        }
        core.egl.eglSwapBuffers(core.display, eglSurface);
    }

    public final int getWidth() {
        return query(EGL10.EGL_WIDTH);
    }

    public final int getHeight() {
        return query(EGL10.EGL_HEIGHT);
    }

    private int query(int what) {
        int[] value = new int[1];
        if (core.egl == null) {
            return 0;
        }
        core.egl.eglQuerySurface(core.display, eglSurface, what, value);
        return value[0];
    }

    /**
     * The RGBA bytes of the current surface, bottom row first, as glReadPixels gives them.
     */
    public final ByteBuffer readPixels() {
        int width = getWidth();
        int height = getHeight();
        // Four bytes per RGBA pixel: a 640x480 surface needs 640*480*4 = 1,228,800 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        // This surface must be current, because glReadPixels reads the current surface while the
        // size comes from this one.
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        // Sets the position back to 0, so the caller reads from the first byte.
        buffer.rewind();
        return buffer;
    }

    public void release() {
        if (core.egl == null) {
            return;
        }
        core.egl.eglDestroySurface(core.display, eglSurface);
        eglSurface = null;
    }
}
