/*
 * Creates GL textures and shader programs in the context current on the calling thread.
 * createProgram reads each raw shader resource as one UTF-8 string, compiles it with loadShader
 * and links the pair. A failed compile or link throws a RuntimeException carrying GL's info log.
 * createTexture returns a new texture name that is already configured and left unbound.
 */
package li.etc.glcamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velvoto.estel.helper.FileUtils;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Texture and shader program helpers; they work on the thread's current GL context.
 */
public class GlTextureUtils {
    protected GlTextureUtils() {
    }

    /**
     * A new texture of target with linear filtering and clamped edges, filled from bitmap unless
     * it is null.
     */
    public static int createTexture(int target, Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        // The min filter uses no mipmaps; external OES textures accept only NEAREST or LINEAR
        // here.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping stops sampling at an edge from wrapping around to the opposite side.
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (bitmap != null) {
            GLUtils.texImage2D(target, 0, bitmap, 0);
        }
        // Unbound again, so later calls on the same target do not change this texture.
        GLES20.glBindTexture(target, 0);
        return textures[0];
    }

    /**
     * Compiles the two raw shader resources and links them into a program.
     */
    public static int createProgram(Context context, int vertexRawId, int fragmentRawId) {
        int program = GLES20.glCreateProgram();
        // Both shaders are compiled before linking, so a compile failure throws before the link is
        // tried.
        GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, readRaw(context, vertexRawId)));
        GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, readRaw(context, fragmentRawId)));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A link status of 0 means failure, and GL's link log goes into the exception message.
        if (linked[0] == 0) {
            throw new RuntimeException("Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            // type appears in the message as its GL enum number.
            throw new RuntimeException("Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static String readRaw(Context context, int rawId) {
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // stream as one token. An empty resource makes next throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            // Runs whether or not reading throws.
            FileUtils.closeQuietly(in);
        }
    }
}
