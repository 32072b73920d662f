package li.etc.glcamera;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import li.etc.glcamera.egl.RenderCore;
import li.etc.glcamera.egl.SurfaceDrawer;
import li.etc.glcamera.renderer.GlRenderListener;

/**
 * Runs on the render thread's looper; renderer, surface and listener change only in handleMessage.
 */
public final class GlRenderHandler extends Handler {
    private RenderCore renderer = null;
    private SurfaceDrawer surfaceDrawer = null;
    private GlRenderListener listener = null;

    // Used to wait for the surface to be released.
    private final Object lock = new Object();

    /**
     * Notifies the renderer that the surface size has changed.
     * @param width Width of the surface.
     * @param height Height of the surface.
     */
    public final void resize(final int width, final int height) {
        // Overwrite any existing resize message with the same one
        removeMessages(MSG_RESIZE);
        // Width travels in arg1 and height in arg2; only the latest pending resize is kept.
        sendMessage(obtainMessage(MSG_RESIZE, width, height));
    }

    /**
     * Notifies the renderer to release the surface.
     * This method will block until the surface is released.
     */
    public final void releaseSurfaceBlocking() {
        // Must be called off the render thread: the release runs there, so waiting on it from that
        // thread would never end.
        synchronized (lock) {
            removeMessages(MSG_SURFACE_DESTROYED);
            sendMessage(obtainMessage(MSG_SURFACE_DESTROYED));
            // Wait until the surface is released before returning
            while (surfaceDrawer != null) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * Releases the renderer, if any.
     */
    private void releaseRenderer() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Releases the surface, if any.
     */
    private void releaseSurface() {
        if (surfaceDrawer != null) {
            synchronized (lock) {
                // The listener hears of the release before the EGL surface is torn down.
                if (listener != null) {
                    listener.onRendererReleased();
                }
                SurfaceDrawer drawer = surfaceDrawer;
                drawer.releaseEglSurface();
                if (drawer.surface != null) {
                    // The surface is released only when the drawer owns it; it is dropped either
                    // way.
                    if (drawer.ownsSurface) {
                        drawer.surface.release();
                    }
                    drawer.surface = null;
                }
                // Clearing this ends the wait loop in releaseSurfaceBlocking.
                surfaceDrawer = null;
                // Notify that the surface has been released
                lock.notifyAll();
            }
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SURFACE_DESTROYED:
                releaseSurface();
                break;
            case MSG_KILL:
                // Surface goes before renderer, since the drawer was built on this renderer.
                releaseSurface();
                releaseRenderer();
                // Quitting ends Looper.loop in GlRenderThread.run, which flips ready so
                // stopRenderThread can return.
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        // quitSafely still delivers messages already due; quit drops everything
                        // pending.
                        looper.quitSafely();
                    } else {
                        looper.quit();
                    }
                }
                break;
            case MSG_RENDER:
                if (listener != null) {
                    listener.onDrawRequested();
                }
                // Render requests with no surface are ignored.
                if (surfaceDrawer != null) {
                    surfaceDrawer.draw();
                }
                break;
            case MSG_SURFACE_CREATED:
                // Args:
                //  obj: Surface texture
                final SurfaceTexture surfaceTexture = (SurfaceTexture) msg.obj;

                // Relies on MSG_INIT_RENDERER having run first: renderer is dereferenced below.
                releaseSurface();
                surfaceDrawer = new SurfaceDrawer(renderer, surfaceTexture);
                surfaceDrawer.init();
                // Initialize the surface before notifying the listener
                if (listener != null) {
                    listener.onRendererCreated(renderer.eglContext);
                }
                break;
            case MSG_RESIZE:
                final int width = msg.arg1;
                final int height = msg.arg2;
                // Notify the listener
                if (listener != null) {
                    // renderer must already exist when a resize arrives.
                    listener.onRendererSizeChanged(renderer.eglContext, width, height);
                }
                break;
            case MSG_SET_GL_RENDERER:
                // Notify the listener first if it exists
                final GlRenderListener newListener = (GlRenderListener) msg.obj;
                // The old listener is told it is released before being replaced.
                if (listener != null) {
                    listener.onRendererReleased();
                }
                listener = newListener;

                // In case a surface has already been created, immediately notify the new listener
                if (surfaceDrawer != null) {
                    // The new listener must be non-null whenever a surface exists.
                    listener.onRendererCreated(renderer.eglContext);
                    listener.onRendererSizeChanged(renderer.eglContext, surfaceDrawer.getWidth(), surfaceDrawer.getHeight());
                }
                break;
            case MSG_INIT_RENDERER:
                // Release any existing renderer before creating a new one
                releaseSurface();
                releaseRenderer();
                renderer = new RenderCore(null);
                break;
            case MSG_DESTROY_RENDERER:
                releaseRenderer();
                break;
            default:
                new StringBuilder("Unknown msg type = ").append(msg.what);
        }
    }

    // Releases the current surface
    public final static int MSG_SURFACE_DESTROYED = 0x06;

    // Request to kill the renderer thread
    public final static int MSG_KILL = 0x01;

    // Creates a new render core
    public final static int MSG_INIT_RENDERER = 0x02;

    // Sent when a surface texture becomes available
    public final static int MSG_SURFACE_CREATED = 0x03;

    /**
     * Requests a size change for the listener.
     */
    public final static int MSG_RESIZE = 0x04;

    // Request to render a frame
    public final static int MSG_RENDER = 0x08;

    // Request to set the GL renderer
    public final static int MSG_SET_GL_RENDERER = 0x07;

    // Release the render core
    public final static int MSG_DESTROY_RENDERER = 0x05;
}
