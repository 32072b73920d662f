/*
 * Creates its EGL10 window surface in the constructor, so the surface is ready to be made current
 * at once.
 */
package li.etc.glcamera.gles;

import android.graphics.SurfaceTexture;

/**
 * An EGL10 window surface drawing into a SurfaceTexture.
 */
public final class TextureEglSurface extends EglSurfaceBase {
    public TextureEglSurface(Egl10Core core, SurfaceTexture surfaceTexture) {
        super(core);
        createWindowSurface(surfaceTexture);
    }
}
