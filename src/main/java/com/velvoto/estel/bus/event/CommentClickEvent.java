/*
 * Wraps the tapped CommentItem so bus subscribers receive the comment, its author and any reply
 * target in one object.
 */
package com.velvoto.estel.bus.event;

import com.velvoto.estel.model.base.CommentItem;

/**
 * A comment was tapped: reply to it, or offer report/delete.
 */
public class CommentClickEvent {
    private final CommentItem commentExtendBean;

    public CommentClickEvent(CommentItem comment) {
        this.commentExtendBean = comment;
    }

    public CommentItem getCommentExtendBean() {
        return commentExtendBean;
    }
}
