package li.etc.glcamera.filter;

import java.nio.FloatBuffer;

/**
 * Interface to be implemented by a class that performs actual rendering of a
 * texture.
 */
public interface TextureRenderer {
    /**
     * Returns the OpenGL texture target that this renderer works with.
     * @return Texture target.
     */
    int getTextureTarget();

    /**
     * Renders a texture with the specified parameters.
     */
    void draw(final FloatBuffer vertex, final int startVertex, final int numVertex, final int texId, final float[] mvpMatrix, final FloatBuffer texCoord, final int texCoordStride, final int texType);
}
