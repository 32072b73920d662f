/*
 * Names the user and which list to open. Type is 0 for followings or 1 for followers, and nothing
 * here checks for other values.
 */
package com.velvoto.estel.bus.event;

/**
 * Open a user's followings (type 0) or followers (type 1).
 */
public class ProfileTabEvent {
    private final String userUuid;
    private final int type;

    public ProfileTabEvent(String userUuid, int type) {
        this.userUuid = userUuid;
        this.type = type;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public int getType() {
        return type;
    }
}
