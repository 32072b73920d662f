/*
 * Holds one user's profile page data from one JSON response: six counters, a paged list of topic
 * uuids, a paged list of post uuids, uuid-keyed maps of topics, posts and users, and a
 * string-keyed ColorPair map. fromJson copies these in. assemble then builds topicList from the
 * topic uuids and postList from the post uuids, joining each post to its author and to the topic
 * named by its topic uuid. topicMap serves both lists, and the ColorPair map is only passed
 * through its getter. assemble appends, so run it once after fromJson.
 */
package com.velvoto.estel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.helper.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class UserProfile implements Assemblable {

    /**
     * Each counter is 0 when its key is missing from the response.
     */
    private int likedCount;
    private int pkCount;
    private int followerCount;
    private int followingCount;
    private int postCount;
    private int topicCount;

    /**
     * Each is null when the response lacks topic_uuids or post_uuids, and assemble then skips that
     * list.
     */
    private PagedUuidList topicUuids;
    private PagedUuidList postUuids;

    private Map<String, ColorPair> topicStandPointMap = new HashMap<>();
    private Map<String, User> userMap = new HashMap<>();
    private Map<String, Topic> topicMap = new HashMap<>();
    /**
     * Looked up by the uuids in postUuids; posts not listed there never reach postList.
     */
    private Map<String, Post> postMap = new HashMap<>();

    private List<FeedItem> postList = new ArrayList<>();
    private List<Topic> topicList = new ArrayList<>();

    public final int getLiked_count() {
        return likedCount;
    }

    public final int getPk_count() {
        return pkCount;
    }

    public final int getFollower_count() {
        return followerCount;
    }

    public final int getFollowing_count() {
        return followingCount;
    }

    public final int getPost_count() {
        return postCount;
    }

    public final int getTopic_count() {
        return topicCount;
    }

    public final PagedUuidList getTopic_uuids() {
        return topicUuids;
    }

    public final Map<String, ColorPair> getTopicStandPointMap() {
        return topicStandPointMap;
    }

    public final PagedUuidList getPost_uuids() {
        return postUuids;
    }

    public final Map<String, User> getUserMap() {
        return userMap;
    }

    public final Map<String, Topic> getTopicMap() {
        return topicMap;
    }

    public final Map<String, Post> getPostMap() {
        return postMap;
    }

    public final List<FeedItem> getPostList() {
        return postList;
    }

    public final List<Topic> getTopicList() {
        return topicList;
    }

    @Override
    public final void assemble() {
        // Topics keep the order of topicUuids; uuids absent from topicMap are skipped.
        if (topicUuids != null) {
            for (String uuid : topicUuids.getList()) {
                Topic topic = topicMap.get(uuid);
                if (topic != null) {
                    topicList.add(topic);
                }
            }
        }

        // Post items use the same topicMap as the topic list, so a post's topic resolves even when
        // that topic is not in topicUuids. A missing topic or author is left null on the item.
        if (postUuids != null) {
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

    public static UserProfile fromJson(JSONObject response) {
        UserProfile userProfile = new UserProfile();

        // A null response gives all counters 0, both uuid lists null and empty maps, so assemble
        // yields two empty lists.
        if (response == null) {
            return userProfile;
        }

        // int likedCount;
        if (response.containsKey("liked_count")) {
            // getIntValue gives a primitive, so a JSON null under the key becomes 0.
            userProfile.likedCount = response.getIntValue("liked_count");
        }
        // int pkCount;
        if (response.containsKey("pk_count")) {
            userProfile.pkCount = response.getIntValue("pk_count");
        }
        // int followerCount;
        if (response.containsKey("follower_count")) {
            userProfile.followerCount = response.getIntValue("follower_count");
        }
        // int followingCount;
        if (response.containsKey("following_count")) {
            userProfile.followingCount = response.getIntValue("following_count");
        }
        // int postCount;
        if (response.containsKey("post_count")) {
            userProfile.postCount = response.getIntValue("post_count");
        }
        // int topicCount;
        if (response.containsKey("topic_count")) {
            userProfile.topicCount = response.getIntValue("topic_count");
        }

        // PagedUuidList postUuids
        if (response.containsKey("post_uuids")) {
            PagedUuidList postUuids = new PagedUuidList();
            postUuids.fillFrom(response.getJSONObject("post_uuids"));
            userProfile.postUuids = postUuids;
        }

        // Map<String, Post> postMap
        if (response.containsKey("posts")) {
            String jsonArray = response.getJSONArray("posts").toString();
            List<Post> posts = JSON.parseArray(jsonArray, Post.class);
            if (!CollectionUtils.isEmpty(posts)) {
                userProfile.postMap = CollectionUtils.toMap(posts);
            }
        }

        // PagedUuidList topicUuids;
        if (response.containsKey("topic_uuids")) {
            PagedUuidList topicUuids = new PagedUuidList();
            topicUuids.fillFrom(response.getJSONObject("topic_uuids"));
            userProfile.topicUuids = topicUuids;
        }

        // Map<String, ColorPair> topicStandPointMap;
        if (response.containsKey("topic_misc_info")) {
            String jsonObject = response.getJSONObject("topic_misc_info").toString();
            // Bound through a TypeReference so each value is a ColorPair; an empty object keeps
            // the default empty map.
            Map<String, ColorPair> colorPairMap = JSON.parseObject(jsonObject, new TypeReference<Map<String, ColorPair>>() {
            });
            if (!CollectionUtils.isEmpty(colorPairMap)) {
                userProfile.topicStandPointMap = colorPairMap;
            }
        }

        // Map<String, Topic> topicMap
        if (response.containsKey("topics")) {
            String jsonArray = response.getJSONArray("topics").toString();
            List<Topic> topics = JSON.parseArray(jsonArray, Topic.class);
            if (!CollectionUtils.isEmpty(topics)) {
                // An empty topics array keeps the default map, so both assemble loops find no
                // topics and post items get a null topic.
                userProfile.topicMap = CollectionUtils.toMap(topics);
            }
        }

        // Map<String, User> userMap
        if (response.containsKey("users")) {
            String jsonArray = response.getJSONArray("users").toString();
            List<User> users = JSON.parseArray(jsonArray, User.class);
            if (!CollectionUtils.isEmpty(users)) {
                userProfile.userMap = CollectionUtils.toMap(users);
            }
        }

        return userProfile;
    }
}
