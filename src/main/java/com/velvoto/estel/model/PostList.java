/*
 * Builds a flat post feed from one JSON response. fromJson fills a paged uuid list and uuid-keyed
 * maps of topics, users and posts. assemble then walks the uuids in order and wraps each found
 * post in a FeedItem, joined to its author and to the topic named by the post's own topic uuid.
 * Call fromJson first and assemble only once, since assemble appends to postList.
 */
package com.velvoto.estel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.helper.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PostList implements Assemblable {
    /**
     * Gives the feed order and paging data. It is null when the response had no post_uuids, and
     * then assemble adds nothing.
     */
    private PagedUuidList postUuids;
    private Map<String, User> userMap = new HashMap<>();
    private Map<String, Topic> topicMap = new HashMap<>();
    private Map<String, Post> postMap = new HashMap<>();
    private List<FeedItem> postList = new ArrayList<>();

    public final PagedUuidList getPost_uuids() {
        return postUuids;
    }

    public final Map<String, Topic> getTopicMap() {
        return topicMap;
    }

    public final Map<String, User> getUserMap() {
        return userMap;
    }

    public final Map<String, Post> getPostMap() {
        return postMap;
    }

    public final List<FeedItem> getPostList() {
        return postList;
    }

    @Override
    public final void assemble() {
        if (postUuids != null) {
            // Uuids missing from postMap are skipped; a missing topic or author leaves that field
            // of the item null.
            for (String uuid : postUuids.getList()) {
                Post post = postMap.get(uuid);
                if (post != null) {
                    Topic topic = topicMap.get(post.getTopic_uuid());
                    User user = userMap.get(post.getAuthor_uuid());

                    FeedItem item = new FeedItem(post);
                    item.setUser(user);
                    item.setTopic(topic);
                    postList.add(item);
                }
            }
        }
    }

    public static PostList fromJson(JSONObject response) {
        PostList postList = new PostList();

        // A null response gives an empty list with postUuids null.
        if (response == null) {
            return postList;
        }

        // PagedUuidList postUuids
        if (response.containsKey("post_uuids")) {
            PagedUuidList postUuids = new PagedUuidList();
            postUuids.fillFrom(response.getJSONObject("post_uuids"));
            postList.postUuids = postUuids;
        }

        // Map<String, Topic> topicMap
        if (response.containsKey("topics")) {
            String jsonArray = response.getJSONArray("topics").toString();
            List<Topic> topics = JSON.parseArray(jsonArray, Topic.class);
            // An empty array keeps the default empty map, so lookups in assemble still work.
            if (!CollectionUtils.isEmpty(topics)) {
                postList.topicMap = CollectionUtils.toMap(topics);
            }
        }

        // Map<String, User> userMap
        if (response.containsKey("users")) {
            String jsonArray = response.getJSONArray("users").toString();
            List<User> users = JSON.parseArray(jsonArray, User.class);
            if (!CollectionUtils.isEmpty(users)) {
                postList.userMap = CollectionUtils.toMap(users);
            }
        }

        // Map<String, Post> postMap
        if (response.containsKey("posts")) {
            String jsonArray = response.getJSONArray("posts").toString();
            List<Post> posts = JSON.parseArray(jsonArray, Post.class);
            if (!CollectionUtils.isEmpty(posts)) {
                postList.postMap = CollectionUtils.toMap(posts);
            }
        }

        return postList;
    }
}
