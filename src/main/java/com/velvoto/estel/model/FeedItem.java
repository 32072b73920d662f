/*
 * Mutable container grouping a user, a post and a comment; each field is set on its own, may be
 * left null, and is not checked by its setter.
 */
package com.velvoto.estel.model;

public class FeedItem {
    private User user;
    private Post post;
    private Comment comment;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }
}
