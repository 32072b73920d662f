/*
 * Draws an external OES texture, such as a camera frame, with a GLES 2 program built from two raw
 * shader resources. init builds the program and looks up the attribute and uniform locations that
 * later draws use. setTextureId and the public matrices are set before each draw. A draw binds the
 * program, feeds vertices, both matrices and texture unit 0, draws a triangle strip and then
 * undoes that state. Subclasses change the fragment shader through getShaderResource or the whole
 * program through createProgram; every GL call needs a context current on the calling thread.
 */
package li.etc.glcamera.filter;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.FloatBuffer;

import li.etc.glcamera.R;
import li.etc.glcamera.util.GlTextureUtils;

/**
 * Draws the camera's OES texture with the raw shaders vertex_shader and fragment_shader_ext_oes.
 * The vertex shader takes aPosition, aTextureCoord, uMVPMatrix and uTexMatrix, the fragment shader
 * sTexture; subclasses that bring their own program keep these names.
 */
public class BaseFilter extends GlFilter {
    protected final Context context;
    /**
     * 0 before init and again after release.
     */
    protected int program;
    /**
     * Sent as uMVPMatrix. getGLSLValues resets it to identity, and callers fill it before each
     * draw.
     */
    public final float[] mvpMatrix = new float[16];
    /**
     * The frame's texture transform, set before each draw.
     */
    public float[] textureMatrix = new float[16];
    /**
     * The OES texture drawn next; onDraw binds it to unit 0.
     */
    private int textureId;
    private int positionLocation;
    private int textureCoordLocation;
    private int mvpMatrixLocation;
    private int textureMatrixLocation;
    private int textureLocation;

    public BaseFilter(Context context) {
        this.context = context;
        // Starts as identity, so a draw before any frame transform is set samples the texture
        // unchanged.
        Matrix.setIdentityM(textureMatrix, 0);
    }

    @Override
    public void init() {
        program = createProgram(context);
        // Must follow createProgram, because the locations are read from the program just built.
        getGLSLValues();
    }

    @Override
    public int getShaderResource(Context context) {
        return R.raw.fragment_shader_ext_oes;
    }

    protected int createProgram(Context context) {
        // The vertex shader is fixed; only the fragment shader varies, through getShaderResource.
        return GlTextureUtils.createProgram(context, R.raw.vertex_shader, getShaderResource(context));
    }

    @Override
    public void getGLSLValues() {
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        mvpMatrixLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        textureMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        textureLocation = GLES20.glGetUniformLocation(program, "sTexture");
        // Because mvpMatrix is reset here, init wipes any transform set before it.
        Matrix.setIdentityM(mvpMatrix, 0);
    }

    @Override
    public void setTextureId(int id) {
        textureId = id;
    }

    /**
     * Draws aNumVertex two-float vertices from aStartVertex as a triangle strip; aOffset is the
     * stride of pTexCoord in bytes.
     */
    @Override
    public void draw(FloatBuffer pVertex, int aStartVertex, int aNumVertex, float[] aMvp, FloatBuffer pTexCoord, int aOffset) {
        GLES20.glUseProgram(program);
        // Positions are two floats per vertex with an 8-byte stride, matching tightly packed x,y
        // pairs. aOffset sets the stride of the texture coordinates only.
        setVertexAttributes(pVertex, 2, 8, aMvp, pTexCoord, aOffset);
        // Binds the texture after the attributes are set and before the draw call; a subclass can
        // override onDraw to bind more.
        onDraw(textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, aStartVertex, aNumVertex);
        // Attributes, the texture binding and the program are reset after every draw, so the next
        // GL user starts from unbound state.
        disableVertexAttributes();
        unbindTexture();
        GLES20.glUseProgram(0);
    }

    protected void onDraw(int cameraTexture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
        // Points sTexture at unit 0, the unit activated above.
        GLES20.glUniform1i(textureLocation, 0);
    }

    protected void setVertexAttributes(FloatBuffer vBuffer, int vCount, int vStride, float[] mvpMatrix, FloatBuffer cBuffer, int cStride) {
        GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
        // Sends whatever array textureMatrix holds now; callers may have swapped in a new array
        // since the last draw.
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, textureMatrix, 0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        // GL reads vBuffer from its current position, so callers keep that position at 0.
        GLES20.glVertexAttribPointer(positionLocation, vCount, GLES20.GL_FLOAT, false, vStride, vBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, cStride, cBuffer);
    }

    protected void disableVertexAttributes() {
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
    }

    protected void unbindTexture() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
    }

    @Override
    public void release() {
        // Only the program is deleted here, because the texture belongs to whoever passed in its
        // id.
        GLES20.glDeleteProgram(program);
        // A second release then deletes program 0, which GL ignores.
        program = 0;
    }
}
