/*
 * Makes an EGL14 window surface from an EglCore on a Surface or SurfaceTexture, and drives it:
 * make current, swap, set a presentation time and read back what was drawn. The two public
 * constructors only fix the argument type; the shared private one passes it on as an Object to
 * eglCreateWindowSurface. makeCurrent must run on the drawing thread before drawing, reading back
 * or swapping.
 */
package li.etc.glcamera.gles;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An EGL14 window surface of an EglCore on a Surface (such as an encoder's input) or a
 * SurfaceTexture.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class WindowSurface {
    private final EglCore core;
    private EGLSurface eglSurface;

    public WindowSurface(EglCore core, Surface surface) {
        // Casting to Object picks the private constructor instead of this one again.
        this(core, (Object) surface);
    }

    public WindowSurface(EglCore core, SurfaceTexture surfaceTexture) {
        this(core, (Object) surfaceTexture);
    }

    private WindowSurface(EglCore core, Object surface) {
        this.core = core;
        eglSurface = EGL14.eglCreateWindowSurface(core.display, core.config, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(core.display, eglSurface, eglSurface, core.context);
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(core.display, eglSurface);
    }

    public void setPresentationTime(long nanoseconds) {
        // Sets the nanosecond timestamp that the next swapBuffers hands to the surface's consumer,
        // so it is called before swapBuffers.
        EGLExt.eglPresentationTimeANDROID(core.display, eglSurface, nanoseconds);
    }

    /**
     * What was drawn into the current surface, as it is stored: the bottom row first.
     */
    public Bitmap getFrameBitmap() {
        int[] size = new int[2];
        EGL14.eglQuerySurface(core.display, eglSurface, EGL14.EGL_WIDTH, size, 0);
        EGL14.eglQuerySurface(core.display, eglSurface, EGL14.EGL_HEIGHT, size, 1);
        // Four bytes per pixel for the width and height read into size[0] and size[1].
        ByteBuffer buffer = ByteBuffer.allocateDirect(size[0] * size[1] * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, size[0], size[1], GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        // ARGB_8888 also holds four bytes per pixel, so copyPixelsFromBuffer takes the RGBA bytes
        // one for one.
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        return bitmap;
    }

    public void release() {
        EGL14.eglDestroySurface(core.display, eglSurface);
        // Marks the surface as gone with EGL's no-surface value.
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
