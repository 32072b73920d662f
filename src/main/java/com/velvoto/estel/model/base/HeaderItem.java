/*
 * Immutable after construction. For example, first 3 and last 7 cover positions 3 through 7, which
 * is five rows. Nothing checks that first is not past last.
 */
package com.velvoto.estel.model.base;

/**
 * A titled section of the PK list: an inclusive range of list positions.
 */
public class HeaderItem {
    private final int firstPosition;
    private final int lastPosition;
    private final String title;

    public HeaderItem(int firstPosition, int lastPosition, String title) {
        this.firstPosition = firstPosition;
        this.lastPosition = lastPosition;
        this.title = title;
    }

    public int getFirstPosition() {
        return firstPosition;
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public String getTitle() {
        return title;
    }
}
