/*
 * Wraps one integer status that is set by the constructor and can be changed later through
 * setStatus.
 */
package com.velvoto.estel.model;

public final class StatusResponse {
    private int status;

    public StatusResponse(int status) {
        this.status = status;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }
}
