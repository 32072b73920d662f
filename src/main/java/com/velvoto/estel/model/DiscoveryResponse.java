/*
 * Builds the discovery feed from one JSON payload. parseDiscovery copies the recommended item list
 * and the op_items, topics, users, posts and recommend_description sections into lookup maps.
 * assemble then reads each recommended entry as a type:id pair and turns it into either a banner
 * item or a post item with its description, author and topic. Unknown types, entries without a
 * colon and ids absent from their map produce nothing, so the result can be shorter than the uuid
 * list, and assemble must run after parsing for getDiscoveryList to hold anything.
 */
package com.velvoto.estel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.model.base.DiscoveryItem;
import com.velvoto.estel.model.base.PostItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DiscoveryResponse implements Assemblable {
    private PagedUuidList recommendItemUuids;
    private Map<String, User> userMap = new HashMap<>();
    private Map<String, Post> postMap = new HashMap<>();
    /**
     * Keyed by the post id, the part after the colon, not by the full type:id string.
     */
    private Map<String, String> recommendDescription = new HashMap<>();
    private Map<String, Banner> opMap = new HashMap<>();
    private Map<String, Topic> topicMap = new HashMap<>();

    private List<DiscoveryItem> discoveryList = new ArrayList<>();

    public final PagedUuidList getRecommend_item_uuids() {
        return recommendItemUuids;
    }

    public final List<DiscoveryItem> getDiscoveryList() {
        return discoveryList;
    }

    @Override
    public final void assemble() {
        // Nothing is added when the payload had no recommend_item_uuids; calling this again
        // appends the same items a second time.
        if (recommendItemUuids != null) {
            for (String uuid : recommendItemUuids.getList()) {
                DiscoveryItem discoveryItem;
                // items are "type:id"
                int index = uuid.indexOf(":");
                // indexOf finds the first colon, so op:12 gives type op and id 12, and any later
                // colon stays inside the id; an entry with no colon is skipped.
                if (index != -1) {
                    String type = uuid.substring(0, index);
                    String id = uuid.substring(index + 1);
                    // Only op and post are handled; any other type leaves the switch without
                    // adding an item.
                    switch (type) {
                        case "op": {
                            // Ids not in opMap are skipped.
                            Banner op = opMap.get(id);
                            if (op == null) {
                                break;
                            }
                            discoveryItem = new DiscoveryItem(op);
                            discoveryList.add(discoveryItem);
                            break;
                        }
                        case "post": {
                            Post post = postMap.get(id);
                            // Ids not in postMap are skipped. The description, topic and user may
                            // each be null if their maps lack the key; PostItem is built regardless.
                            if (post == null) {
                                break;
                            }
                            String description = recommendDescription.get(id);
                            // Topic and author are looked up through the post's own topic_uuid and
                            // author_uuid, not through the recommended id.
                            Topic topic = topicMap.get(post.getTopic_uuid());
                            User user = userMap.get(post.getAuthor_uuid());

                            // For example, post:7 whose post has topic_uuid t1 and author_uuid u2
                            // gets recommendDescription["7"], topicMap["t1"] and userMap["u2"].
                            PostItem postItem = new PostItem(post);

                            postItem.setDescription(description);
                            postItem.setUser(user);
                            postItem.setTopic(topic);

                            discoveryItem = new DiscoveryItem(postItem);
                            discoveryList.add(discoveryItem);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns an empty, unassembled response for null input; each section is optional and replaces
     * its default map only when it parses to a non-empty collection.
     */
    public static DiscoveryResponse parseDiscovery(JSONObject object) {
        DiscoveryResponse discoveryResponse = new DiscoveryResponse();

        if (object == null) {
            return discoveryResponse;
        }

        if (object.containsKey("recommend_item_uuids")) {
            PagedUuidList pagedUuidList = new PagedUuidList();
            pagedUuidList.fillFrom(object.getJSONObject("recommend_item_uuids"));
            discoveryResponse.recommendItemUuids = pagedUuidList;
        }

        if (object.containsKey("op_items")) {
            List<Banner> list = JSON.parseArray(object.getJSONArray("op_items").toString(), Banner.class);
            if (!CollectionUtils.isEmpty(list)) {
                discoveryResponse.opMap = CollectionUtils.toMap(list);
            }
        }

        if (object.containsKey("topics")) {
            List<Topic> list = JSON.parseArray(object.getJSONArray("topics").toString(), Topic.class);
            if (!CollectionUtils.isEmpty(list)) {
                discoveryResponse.topicMap = CollectionUtils.toMap(list);
            }
        }
        if (object.containsKey("users")) {
            List<User> list = JSON.parseArray(object.getJSONArray("users").toString(), User.class);
            if (!CollectionUtils.isEmpty(list)) {
                discoveryResponse.userMap = CollectionUtils.toMap(list);
            }
        }
        if (object.containsKey("posts")) {
            List<Post> list = JSON.parseArray(object.getJSONArray("posts").toString(), Post.class);
            if (!CollectionUtils.isEmpty(list)) {
                discoveryResponse.postMap = CollectionUtils.toMap(list);
            }
        }
        // recommend_description is a JSON object rather than an array, so it is read straight into
        // a string-to-string map through a TypeReference.
        if (object.containsKey("recommend_description")) {
            Map<String, String> map = JSON.parseObject(object.getJSONObject("recommend_description").toString(), new TypeReference<Map<String, String>>() {
            });
            if (!CollectionUtils.isEmpty(map)) {
                discoveryResponse.recommendDescription = map;
            }
        }

        return discoveryResponse;
    }
}
