/*
 * Gives a share subscriber both the post and its topic, stored as passed, so the handler needs no
 * lookup of its own.
 */
package com.velvoto.estel.bus.event;

import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;

/**
 * Share tapped on the post page: share this post of this topic.
 */
public class ShareEvent {
    private final Post postBean;
    private final Topic topicBean;

    public ShareEvent(Post post, Topic topic) {
        this.postBean = post;
        this.topicBean = topic;
    }

    public Post getPostBean() {
        return postBean;
    }

    public Topic getTopicBean() {
        return topicBean;
    }
}
