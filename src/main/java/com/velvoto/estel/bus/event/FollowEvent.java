/*
 * Carries only the requested state and no user, so a subscriber must already know which user it
 * concerns.
 */
package com.velvoto.estel.bus.event;

/**
 * A follow or unfollow was requested; following is the state asked for.
 */
public class FollowEvent {
    private final boolean following;

    public FollowEvent(boolean following) {
        this.following = following;
    }

    public boolean isFollowing() {
        return following;
    }
}
