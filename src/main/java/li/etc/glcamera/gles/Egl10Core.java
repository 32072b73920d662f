/*
 * A RenderCore under its own type, which TextureEglSurface requires; it sets up the same EGL10
 * display, config and context.
 */
package li.etc.glcamera.gles;

import javax.microedition.khronos.egl.EGLContext;

import li.etc.glcamera.egl.RenderCore;

/**
 * An EGL10 context for a worker thread, sharing textures with shared.
 */
public final class Egl10Core extends RenderCore {
    public Egl10Core(EGLContext shared) {
        super(shared);
    }
}
