/*
 * Holds one Topic under a topic property with plain accessors.
 */
package com.velvoto.estel.model;

public class TopicHolder {

    private Topic topic;

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }
}
