/*
 * Holds a paged feed of topics plus side data from one JSON response. fromJson reads the topic
 * uuid page, uuid-keyed maps of posts, topics and users, a string-keyed ColorPair map from
 * topic_misc_info, and a guide flag. assemble only turns the topic uuids into topicList, in order
 * and skipping unknown uuids. The post, user and ColorPair maps are not joined here and are handed
 * out as they are through their getters. assemble appends, so run it once after fromJson.
 */
package com.velvoto.estel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.helper.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class TopicFeed implements Assemblable {
    private PagedUuidList topicUuids;

    private Map<String, Post> postMap = new HashMap<>();
    /**
     * Filled from the topic_misc_info object with one ColorPair per key; it is empty when that
     * object is missing or empty.
     */
    private Map<String, ColorPair> topicStandPointMap = new HashMap<>();
    private Map<String, User> userMap = new HashMap<>();
    private Map<String, Topic> topicMap = new HashMap<>();

    /**
     * Topics in the order of topicUuids, built only by assemble.
     */
    private List<Topic> topicList = new ArrayList<>();
    /**
     * False unless the response carries show_new_post_guide; the setter can also change it.
     */
    private boolean showNewPostGuide;

    public final PagedUuidList getTopic_uuids() {
        return topicUuids;
    }

    public final Map<String, Topic> getTopicMap() {
        return topicMap;
    }

    public final Map<String, Post> getPostMap() {
        return postMap;
    }

    public final Map<String, User> getUserMap() {
        return userMap;
    }

    public final Map<String, ColorPair> getTopicStandPointMap() {
        return topicStandPointMap;
    }

    public final boolean isShow_new_post_guide() {
        return showNewPostGuide;
    }

    public final void setShow_new_post_guide(boolean showNewPostGuide) {
        this.showNewPostGuide = showNewPostGuide;
    }

    public final List<Topic> getTopicList() {
        return topicList;
    }

    @Override
    public final void assemble() {
        if (topicUuids != null) {
            // Example: the page [t1, t2, t3], with t2 absent from topicMap, yields topicList [t1,
            // t3].
            for (String uuid : topicUuids.getList()) {
                final Topic topic = topicMap.get(uuid);
                if (topic != null) {
                    topicList.add(topic);
                }
            }
        }
    }

    public static TopicFeed fromJson(JSONObject response) {
        TopicFeed topicFeed = new TopicFeed();

        // A null response leaves every map empty, topicUuids null and the flag false.
        if (response == null) {
            return topicFeed;
        }

        // PagedUuidList topicUuids
        if (response.containsKey("topic_uuids")) {
            PagedUuidList topicUuids = new PagedUuidList();
            topicUuids.fillFrom(response.getJSONObject("topic_uuids"));
            topicFeed.topicUuids = topicUuids;
        }
        // Map<String, Post> postMap
        if (response.containsKey("posts")) {
            String jsonArray = response.getJSONArray("posts").toString();
            List<Post> posts = JSON.parseArray(jsonArray, Post.class);
            if (!CollectionUtils.isEmpty(posts)) {
                topicFeed.postMap = CollectionUtils.toMap(posts);
            }
        }
        // Map<String, ColorPair> topicStandPointMap
        if (response.containsKey("topic_misc_info")) {
            String jsonObject = response.getJSONObject("topic_misc_info").toString();
            // The TypeReference makes fastjson bind each value into a ColorPair instead of a plain
            // JSON object.
            Map<String, ColorPair> colorPairMap = JSON.parseObject(jsonObject, new TypeReference<Map<String, ColorPair>>() {
            });
            if (!CollectionUtils.isEmpty(colorPairMap)) {
                topicFeed.topicStandPointMap = colorPairMap;
            }
        }
        // Map<String, Topic> topicMap
        if (response.containsKey("topics")) {
            String jsonArray = response.getJSONArray("topics").toString();
            List<Topic> topics = JSON.parseArray(jsonArray, Topic.class);
            if (!CollectionUtils.isEmpty(topics)) {
                topicFeed.topicMap = CollectionUtils.toMap(topics);
            }
        }
        // Map<String, User> userMap
        if (response.containsKey("users")) {
            String jsonArray = response.getJSONArray("users").toString();
            List<User> users = JSON.parseArray(jsonArray, User.class);
            if (!CollectionUtils.isEmpty(users)) {
                topicFeed.userMap = CollectionUtils.toMap(users);
            }
        }
        if (response.containsKey("show_new_post_guide")) {
            // getBooleanValue gives a primitive, so a JSON null here becomes false.
            topicFeed.showNewPostGuide = response.getBooleanValue("show_new_post_guide");
        }

        return topicFeed;
    }
}
