/*
 * Adds to the render lifecycle a listener that learns when the camera's SurfaceTexture appears,
 * changes size and goes away. It also takes the preview transform to use on later frames.
 */
package li.etc.glcamera.renderer;

import android.graphics.SurfaceTexture;

import li.etc.camera.CameraView;

/**
 * A render listener that owns the camera's SurfaceTexture and draws it with the preview
 * transform.
 */
public interface GlRenderer extends GlRenderListener {
    void setSurfaceTextureListener(RendererListener listener);

    void onTransformChanged(CameraView.PreviewTransform transform);

    /**
     * Called on the render thread.
     */
    interface RendererListener {
        void onSurfaceAvailable(SurfaceTexture surfaceTexture);

        void onSurfaceSizeChanged(int width, int height);

        void onSurfaceDestroyed();
    }
}
