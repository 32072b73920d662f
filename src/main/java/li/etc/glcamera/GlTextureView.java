package li.etc.glcamera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;

import li.etc.autofitlayout.AutoFitTextureView;
import li.etc.glcamera.renderer.GlRenderListener;

/**
 * Each constructor starts the render thread, so an overriding startRenderThread runs before the
 * subclass's own fields are initialized.
 */
public class GlTextureView extends AutoFitTextureView {

    public GlTextureView(Context context) {
        super(context);
        startRenderThread();
    }

    public GlTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startRenderThread();
    }

    public GlTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        startRenderThread();
    }

    private GlRenderThread renderThread;

    protected void startRenderThread() {
        // Start the render thread and wait for Looper to be prepared
        renderThread = new GlRenderThread();
        // Starting inside the lock keeps the thread from notifying before wait begins; the loop
        // waits until ready differs from its starting value, which also absorbs spurious wakeups.
        synchronized (renderThread.lock) {
            renderThread.start();
            for (boolean wasReady = renderThread.ready; wasReady == renderThread.ready; ) {
                try {
                    renderThread.lock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Set the surfaceTexture listener.
        setSurfaceTextureListener(new SurfaceListener());
    }

    private final class SurfaceListener implements SurfaceTextureListener {
        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            // Notifies the renderer thread that the texture is available
            renderThread.handler.removeMessages(GlRenderHandler.MSG_SURFACE_CREATED);
            // Queued ahead of the resize so the drawer exists when the size reaches the listener.
            renderThread.handler.sendMessage(renderThread.handler.obtainMessage(GlRenderHandler.MSG_SURFACE_CREATED, surfaceTexture));

            // Immediately set the renderer dimensions
            renderThread.handler.resize(width, height);
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            // Notify the renderer thread that the surface size has changed
            renderThread.handler.resize(width, height);
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning true lets TextureView release the SurfaceTexture, so the render thread
            // must be done with it first.
            renderThread.handler.releaseSurfaceBlocking();
            return true;
        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        }
    }

    /**
     * Asks the render thread to create its render core.
     * @param version EGL context version.
     */
    public void setEglContext(final int version) {
        // Only the latest pending init request is kept.
        renderThread.handler.removeMessages(GlRenderHandler.MSG_INIT_RENDERER);
        renderThread.handler.sendMessage(renderThread.handler.obtainMessage(GlRenderHandler.MSG_INIT_RENDERER, version, 0));
    }

    public void setGlRenderer(final GlRenderListener renderListener) {
        // Only the latest pending renderer is kept; the handler swaps listeners in order.
        renderThread.handler.removeMessages(GlRenderHandler.MSG_SET_GL_RENDERER);
        renderThread.handler.sendMessage(renderThread.handler.obtainMessage(GlRenderHandler.MSG_SET_GL_RENDERER, renderListener));
    }

    public final void requestRender() {
        // Only schedule a render message if the surface texture is available
        if (isAvailable()) {
            // Discard any pending MSG_RENDER messages
            renderThread.handler.removeMessages(GlRenderHandler.MSG_RENDER);
            renderThread.handler.sendMessage(renderThread.handler.obtainMessage(GlRenderHandler.MSG_RENDER, 0, 0));
        }
    }

    /**
     * Quits the render thread and waits until its looper has stopped.
     */
    public final void stopRenderThread() {
        // Detach the surface and wait for it to be detached before quitting the renderer thread
        renderThread.handler.releaseSurfaceBlocking();
        // now kill the renderer thread
        synchronized (renderThread.lock) {
            renderThread.handler.removeMessages(GlRenderHandler.MSG_KILL);
            renderThread.handler.sendMessage(renderThread.handler.obtainMessage(GlRenderHandler.MSG_KILL));
            // Wait until the looper has quit
            for (boolean wasReady = renderThread.ready; wasReady == renderThread.ready; ) {
                try {
                    renderThread.lock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
