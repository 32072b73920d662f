/*
 * Joins a comment with its author, both fixed at construction. The reply target is set afterwards
 * and stays null until setReplyUser is called.
 */
package com.velvoto.estel.model.base;

import com.velvoto.estel.model.Comment;
import com.velvoto.estel.model.User;

/**
 * A comment with its author and, for a reply, the user it answers.
 */
public class CommentItem {
    private final Comment comment;
    private final User user;
    private User replyUser;

    public CommentItem(Comment comment, User user) {
        this.comment = comment;
        this.user = user;
    }

    public Comment getComment() {
        return comment;
    }

    public User getUser() {
        return user;
    }

    public User getReplyUser() {
        return replyUser;
    }

    public void setReplyUser(User replyUser) {
        this.replyUser = replyUser;
    }
}
