/*
 * Wraps the tapped user so a bus subscriber can open that user's profile.
 */
package com.velvoto.estel.bus.event;

import com.velvoto.estel.model.User;

/**
 * A user was tapped: open the profile.
 */
public class UserClickEvent {
    private final User userBean;

    public UserClickEvent(User user) {
        this.userBean = user;
    }

    public User getUserBean() {
        return userBean;
    }
}
