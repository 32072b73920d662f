/*
 * The render thread's lifecycle callbacks: created, resized, asked to draw and released, with the
 * thread's EGL10 context passed where one exists.
 */
package li.etc.glcamera.renderer;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Called on the render thread by GlRenderHandler.
 */
public interface GlRenderListener {
    void onRendererCreated(EGLContext eglContext);

    void onRendererSizeChanged(EGLContext eglContext, int width, int height);

    void onRendererReleased();

    void onDrawRequested();
}
