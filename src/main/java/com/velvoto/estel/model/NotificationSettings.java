/*
 * Mutable set of five boolean switches named pk, newpost, like, follow and comment; each is false
 * until its setter is called.
 */
package com.velvoto.estel.model;

public class NotificationSettings {
    private boolean pk;
    private boolean newpost;
    private boolean like;
    private boolean follow;
    private boolean comment;

    /**
     * The getters use the is prefix, so bean-style readers see them as the properties pk, newpost
     * and so on.
     */
    public boolean isPk() {
        return pk;
    }

    public void setPk(boolean pk) {
        this.pk = pk;
    }

    public boolean isNewpost() {
        return newpost;
    }

    public void setNewpost(boolean newpost) {
        this.newpost = newpost;
    }

    public boolean isLike() {
        return like;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public boolean isFollow() {
        return follow;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
    }

    public boolean isComment() {
        return comment;
    }

    public void setComment(boolean comment) {
        this.comment = comment;
    }
}
