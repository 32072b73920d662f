/*
 * Mutable holder for two string values named blue and red, with plain getters and setters.
 */
package com.velvoto.estel.model;

public final class ColorPair {
    private String blue;
    private String red;

    public final String getBlue() {
        return blue;
    }

    public final void setBlue(String blue) {
        this.blue = blue;
    }

    public final String getRed() {
        return red;
    }

    public final void setRed(String red) {
        this.red = red;
    }
}
