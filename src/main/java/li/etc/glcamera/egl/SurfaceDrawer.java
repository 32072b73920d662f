/*
 * Wraps a SurfaceTexture in a Surface and puts an EGL window surface of the given core on it. init
 * must run on the render thread before draw, because it creates the surface and makes it current
 * there. draw then only swaps buffers to show what was drawn since the last swap.
 */
package li.etc.glcamera.egl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import li.etc.glcamera.gles.EglSurfaceBase;

/**
 * The EGL window surface on a TextureView's SurfaceTexture. init makes it current on the render
 * thread; draw shows what the listener drew.
 */
public final class SurfaceDrawer extends EglSurfaceBase {
    public Surface surface;
    public boolean ownsSurface = true;

    public SurfaceDrawer(RenderCore core, SurfaceTexture surfaceTexture) {
        super(core);
        surface = new Surface(surfaceTexture);
    }

    public void init() {
        createWindowSurface(surface);
        makeCurrent();
    }

    public void draw() {
        swapBuffers();
    }

    public void releaseEglSurface() {
        release();
    }
}
