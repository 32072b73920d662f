/*
 * Wraps a list of topics; the list is null until setTopics is called.
 */
package com.velvoto.estel.model;

import java.util.List;

public final class TopicList {
    private List<Topic> topics;

    public final List<Topic> getTopics() {
        return topics;
    }

    public final void setTopics(List<Topic> topics) {
        this.topics = topics;
    }
}
