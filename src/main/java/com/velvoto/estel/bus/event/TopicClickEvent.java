/*
 * Wraps the tapped topic for the bus subscriber that opens its detail screen.
 */
package com.velvoto.estel.bus.event;

import com.velvoto.estel.model.Topic;

/**
 * A topic was tapped: open its detail.
 */
public class TopicClickEvent {
    private final Topic topicBean;

    public TopicClickEvent(Topic topic) {
        this.topicBean = topic;
    }

    public Topic getTopicBean() {
        return topicBean;
    }
}
