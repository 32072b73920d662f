/*
 * Represents either a post row or a separator with no post. A post row's user and topic are
 * attached by setters after construction. PostItem fills the description through the protected
 * field.
 */
package com.velvoto.estel.model.base;

import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.User;

/**
 * A post row with its author and topic, or a separator row between post sections.
 */
public class FeedItem {
    private final Post post;
    private final boolean separator;
    private User user;
    private Topic topic;
    protected String description;

    public FeedItem(Post post) {
        this.post = post;
        this.separator = false;
    }

    /**
     * The byte argument is not stored, so every separator looks the same, and getPost returns null
     * for it.
     */
    public FeedItem(byte separatorType) {
        this.post = null;
        this.separator = true;
    }

    public Post getPost() {
        return post;
    }

    public boolean isSeparator() {
        return separator;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Topic getTopic() {
        return topic;
    }

    public void setTopic(Topic topic) {
        this.topic = topic;
    }

    public String getDescription() {
        return description;
    }
}
