/*
 * Holds a single integer count, which is zero until set.
 */
package com.velvoto.estel.model;

public class UnreadCount {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
