/*
 * Draws a texture on a quad spanning clip space from -1 to 1, with texture coordinates from 0 to
 * 1, through a BaseFilter. The constructor runs filter.init, so a GL context must be current when
 * it runs. drawFrame passes each frame's texture and transform, and release frees the filter's
 * program.
 */
package li.etc.glcamera.gles;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import li.etc.glcamera.filter.BaseFilter;

/**
 * Draws a texture over the whole current surface with a filter, which it sets up in the current
 * GL context.
 */
public class TextureRenderer {
    /**
     * Four corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right. Each
     * matches the texture corner at the same index.
     */
    private static final FloatBuffer VERTICES = buffer(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    private static final FloatBuffer TEXTURE_COORDS = buffer(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f);
    private final BaseFilter filter;

    public TextureRenderer(BaseFilter filter) {
        this.filter = filter;
        filter.init();
    }

    private static FloatBuffer buffer(float... values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is reset to 0, so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * texMatrix is the SurfaceTexture's transform of the frame.
     */
    public void drawFrame(int textureId, float[] texMatrix) {
        // The caller's array itself is stored, so changing it later changes the next draw.
        filter.textureMatrix = texMatrix;
        filter.setTextureId(textureId);
        // Draws four vertices from index 0; the 8-byte stride is two floats per texture
        // coordinate.
        filter.draw(VERTICES, 0, 4, filter.mvpMatrix, TEXTURE_COORDS, 8);
    }

    public void release() {
        filter.release();
    }
}
