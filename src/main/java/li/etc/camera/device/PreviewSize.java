package li.etc.camera.device;

/**
 * Holds an immutable width and height with value equality, a hash built by mixing the two, and a
 * "WxH" text form.
 */
public final class PreviewSize {
    public final int width;
    public final int height;

    public PreviewSize(int w, int h) {
        width = w;
        height = h;
    }

    @Override
    public final boolean equals(Object object) {
        return object != null && (this == object || object instanceof PreviewSize && width == ((PreviewSize) object).width && height == ((PreviewSize) object).height);
    }

    @Override
    public final String toString() {
        return width + "x" + height;
    }

    @Override
    public final int hashCode() {
        // Rotates width by 16 bits and XORs in height, so sizes that are equal always hash alike.
        return height ^ (width << 16 | width >>> 16);
    }
}
