package li.etc.glcamera.filter;

import android.content.Context;

import java.nio.FloatBuffer;

/**
 * Base class for a shader program that draws a texture.
 */
public abstract class GlFilter {
    public abstract void init();

    public abstract int getShaderResource(Context context);

    public abstract void getGLSLValues();

    public abstract void setTextureId(int id);

    /**
     * Parameters mirror TextureRenderer.draw, except the texture id is set beforehand through
     * setTextureId.
     */
    public abstract void draw(FloatBuffer pVertex, int aStartVertex, int aNumVertex, float[] aMvp, FloatBuffer pTexCoord, int aOffset);

    public abstract void release();
}
