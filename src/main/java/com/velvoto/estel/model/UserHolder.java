/*
 * Wraps a single User, which is null until setUser is called.
 */
package com.velvoto.estel.model;

public class UserHolder {
    private User user;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
