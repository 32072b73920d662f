package li.etc.glcamera;

/**
 * Resource ids of the shaders.
 */
public final class ShaderResources {
    /**
     * Raw resource ids for the fragment and vertex shaders.
     */
    public static final class ShaderIds {
        public static final int fragment_shader_ext = R.raw.fragment_shader_ext_oes;
        public static final int vertex_shader = R.raw.vertex_shader;
    }
}
