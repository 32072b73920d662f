/*
 * Wraps a fixed user with two counts that start at 0 and are filled by setters after construction;
 * a count left unset shows as 0.
 */
package com.velvoto.estel.model.base;

import com.velvoto.estel.model.User;

/**
 * A recommended user with the counts shown in the ranking.
 */
public class PkUserItem {
    private final User user;
    private int pkedCount;
    private int likedCount;

    public PkUserItem(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public int getPkedCount() {
        return pkedCount;
    }

    public void setPkedCount(int pkedCount) {
        this.pkedCount = pkedCount;
    }

    public int getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(int likedCount) {
        this.likedCount = likedCount;
    }
}
