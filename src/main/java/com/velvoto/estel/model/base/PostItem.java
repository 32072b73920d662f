/*
 * Adds only a setter for the description field that FeedItem keeps protected; FeedItem itself
 * exposes just the getter.
 */
package com.velvoto.estel.model.base;

import com.velvoto.estel.model.Post;

/**
 * A recommended post: a feed item with the recommendation text.
 */
public class PostItem extends FeedItem {
    public PostItem(Post post) {
        super(post);
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
