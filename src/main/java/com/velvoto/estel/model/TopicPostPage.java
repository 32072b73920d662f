/*
 * Splits one page of a topic's posts into two FeedItem lists by each post's standpoint. Unlike the
 * other containers it has no fromJson: callers set the public fields postPage, topic, userMap and
 * postMap, then call assemble, which also copies the page's cursor and hasmore flag.
 */
package com.velvoto.estel.model;

import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.model.base.FeedItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TopicPostPage implements Assemblable {

    public PagedUuidList postPage;
    public Topic topic;

    public Map<String, User> userMap = new HashMap<>();
    public Map<String, Post> postMap = new HashMap<>();

    private String cursor;
    private boolean hasMore;

    private List<FeedItem> bluePosts = new ArrayList<>();
    private List<FeedItem> redPosts = new ArrayList<>();

    public final Topic getTopic() {
        return topic;
    }

    public final List<FeedItem> getBluePosts() {
        return bluePosts;
    }

    public final List<FeedItem> getRedPosts() {
        return redPosts;
    }

    public final String getCursor() {
        return cursor;
    }

    public final boolean isHasmore() {
        return hasMore;
    }

    @Override
    public final void assemble() {
        if (postPage != null) {
            // cursor stays null and hasMore stays false when postPage is null.
            cursor = postPage.getCursor();
            hasMore = postPage.isHasmore();

            List<String> uuids = postPage.getList();
            for (String postUuid : uuids) {
                Post post = postMap.get(postUuid);
                if (post != null) {
                    User postUser = userMap.get(post.getAuthor_uuid());

                    FeedItem item = new FeedItem(post);
                    item.setUser(postUser);
                    item.setTopic(topic);

                    // Standpoint 1 goes to bluePosts and 2 to redPosts; a post with any other
                    // value, such as 0, is dropped.
                    if (post.getStandpoint() == 1) {
                        bluePosts.add(item);
                    } else if (post.getStandpoint() == 2) {
                        redPosts.add(item);
                    }
                }
            }
        }
    }
}
