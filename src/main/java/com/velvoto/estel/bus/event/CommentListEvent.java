package com.velvoto.estel.bus.event;

/**
 * The comment count was tapped: open the comment list.
 */
public class CommentListEvent {
}
