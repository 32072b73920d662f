/*
 * Renders the camera preview on a GL render thread. Creation makes an external OES texture, a
 * SurfaceTexture on it, and a CameraFilter with its TextureRenderer, then hands the SurfaceTexture
 * to the listener so frames can be written into it. A size change sets the viewport and passes the
 * size on. Each draw latches the newest frame, builds the mvp matrix from the latest preview
 * transform and draws. release frees the renderer, the SurfaceTexture and the texture, then tells
 * the listener; the transform is the only field written from another thread, so it is volatile and
 * read once per frame.
 */
package li.etc.glcamera.render;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import li.etc.camera.CameraView;
import li.etc.glcamera.egl.GpuStandIn;
import li.etc.glcamera.filter.CameraFilter;
import li.etc.glcamera.gles.TextureRenderer;
import li.etc.glcamera.renderer.GlRenderer;
import li.etc.glcamera.util.GlTextureUtils;

/**
 * Camera preview renderer: on creation it makes the camera's OES texture and SurfaceTexture, on
 * each draw it latches the newest frame and draws it scaled and turned by the preview transform.
 * Everything but setSurfaceTextureListener and onTransformChanged runs on the render thread.
 */
public class BaseRenderer implements GlRenderer {
    protected final Context context;
    protected int textureId;
    protected SurfaceTexture surfaceTexture;
    /**
     * Filled with the SurfaceTexture's transform on every frame and passed to the filter.
     */
    protected final float[] textureMatrix = new float[16];
    private RendererListener surfaceListener;
    /**
     * Written by onTransformChanged from any thread and read once per frame on the render thread.
     */
    private volatile CameraView.PreviewTransform transform;
    private CameraFilter filter;
    private TextureRenderer textureRenderer;

    public BaseRenderer(Context context) {
        this.context = context;
    }

    @Override
    public void setSurfaceTextureListener(RendererListener listener) {
        surfaceListener = listener;
    }

    @Override
    public void onTransformChanged(CameraView.PreviewTransform transform) {
        this.transform = transform;
    }

    @Override
    public final void onRendererCreated(EGLContext eglContext) {
        // Gets its EGL10 from GpuStandIn, which is null where the platform has none.
        onSurfaceCreated(GpuStandIn.egl10());
    }

    @Override
    public final void onRendererSizeChanged(EGLContext eglContext, int width, int height) {
        onSurfaceChanged(GpuStandIn.egl10(), width, height);
    }

    @Override
    public final void onRendererReleased() {
        release();
    }

    @Override
    public final void onDrawRequested() {
        onDrawFrame();
    }

    public void onSurfaceCreated(EGL10 egl) {
        // No bitmap is given, so the texture gets only its parameters; its contents arrive through
        // the SurfaceTexture.
        textureId = GlTextureUtils.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, null);
        // Created after the texture, because it is bound to that texture name.
        surfaceTexture = new SurfaceTexture(textureId);
        filter = new CameraFilter(context);
        // TextureRenderer's constructor builds the filter's program, so this must run with the
        // render thread's context current.
        textureRenderer = new TextureRenderer(filter);
        if (surfaceListener != null) {
            // The listener is told only once the texture, SurfaceTexture and renderer all exist,
            // so any frame it starts can be drawn.
            surfaceListener.onSurfaceAvailable(surfaceTexture);
        }
    }

    public void onSurfaceChanged(EGL10 egl, int width, int height) {
        // The viewport covers the whole new surface, so the full-screen quad fills it.
        GLES20.glViewport(0, 0, width, height);
        if (surfaceListener != null) {
            surfaceListener.onSurfaceSizeChanged(width, height);
        }
    }

    public void onDrawFrame() {
        // Draw requests that come before the surface or after its release draw nothing.
        if (surfaceTexture == null) {
            return;
        }
        // Latches the newest camera frame into the texture; this must run on the thread whose GL
        // context owns that texture.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(textureMatrix);
        // Read once into a local, so a transform set from another thread during the frame cannot
        // mix two values.
        CameraView.PreviewTransform t = transform;
        // Reset every frame, so transforms do not pile up from one frame to the next.
        Matrix.setIdentityM(filter.mvpMatrix, 0);
        if (t != null) {
            // Turned first, then stretched across the view so the frame keeps its own ratio.
            Matrix.scaleM(filter.mvpMatrix, 0, t.scale, t.aspect, 1f);
            // Example: with scale 1, aspect 0.5 and rotation 90, the vertex (1,0) is first turned
            // to (0,-1) and then scaled to (0,-0.5).
            Matrix.rotateM(filter.mvpMatrix, 0, -t.rotation, 0f, 0f, 1f);
        }
        // Cleared first, so any area the scaled quad leaves uncovered does not keep an older
        // frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        textureRenderer.drawFrame(textureId, textureMatrix);
    }

    public void release() {
        // Each part is freed and nulled only once, so a second release does nothing.
        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            // The texture is deleted together with the SurfaceTexture it feeds, so it too is freed
            // only once.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            if (surfaceListener != null) {
                // The listener hears of destruction only if a SurfaceTexture had been offered to
                // it.
                surfaceListener.onSurfaceDestroyed();
            }
        }
    }
}
