/*
 * Holds a single integer status, given to the constructor and changeable through setStatus.
 */
package com.velvoto.estel.model;

public final class StatusResult {
    private int status;

    public StatusResult(int status) {
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }
}
