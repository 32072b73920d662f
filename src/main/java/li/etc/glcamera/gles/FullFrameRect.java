/*
 * A TextureRenderer that accepts only a CameraFilter; it draws exactly as TextureRenderer does.
 */
package li.etc.glcamera.gles;

import li.etc.glcamera.filter.CameraFilter;

/**
 * A TextureRenderer for a plain camera filter.
 */
public final class FullFrameRect extends TextureRenderer {
    public FullFrameRect(CameraFilter filter) {
        super(filter);
    }
}
