/*
 * Bundles a tapped post with its author and topic for the bus subscribers that open it. Only the
 * post is always expected; the user and topic may be null, so subscribers check them before use.
 */
package com.velvoto.estel.bus.event;

import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;

/**
 * A post was tapped: open it. User and topic may be null.
 */
public class PostClickEvent {
    private final Post postBean;
    private final User userBean;
    private final Topic topicBean;

    public PostClickEvent(Post post, User user, Topic topic) {
        this.postBean = post;
        this.userBean = user;
        this.topicBean = topic;
    }

    public Post getPostBean() {
        return postBean;
    }

    public User getUserBean() {
        return userBean;
    }

    public Topic getTopicBean() {
        return topicBean;
    }
}
