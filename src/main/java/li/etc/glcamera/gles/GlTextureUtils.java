package li.etc.glcamera.gles;

/**
 * The same helpers as li.etc.glcamera.util.GlTextureUtils, under the name the decoders use.
 */
public final class GlTextureUtils extends li.etc.glcamera.util.GlTextureUtils {
    private GlTextureUtils() {
    }
}
