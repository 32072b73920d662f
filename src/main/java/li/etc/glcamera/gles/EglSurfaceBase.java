package li.etc.glcamera.gles;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLSurface;

import li.etc.glcamera.egl.RenderCore;

/**
 * An EGL10 surface of a RenderCore.
 */
public class EglSurfaceBase {
    protected final RenderCore core;
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

    protected EglSurfaceBase(RenderCore core) {
        this.core = core;
    }

    /**
     * surface is a Surface, SurfaceTexture or SurfaceHolder.
     */
    protected final void createWindowSurface(Object surface) {
        eglSurface = core.egl.eglCreateWindowSurface(core.display, core.config, surface, new int[]{EGL10.EGL_NONE});
    }

    public final void makeCurrent() {
        core.egl.eglMakeCurrent(core.display, eglSurface, eglSurface, core.eglContext);
    }

    public final void swapBuffers() {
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
        core.egl.eglQuerySurface(core.display, eglSurface, what, value);
        return value[0];
    }

    /**
     * The RGBA bytes of the current surface, bottom row first, as glReadPixels gives them.
     */
    public final ByteBuffer readPixels() {
        int width = getWidth();
        int height = getHeight();
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        return buffer;
    }

    public void release() {
        core.egl.eglDestroySurface(core.display, eglSurface);
        eglSurface = EGL10.EGL_NO_SURFACE;
    }
}
