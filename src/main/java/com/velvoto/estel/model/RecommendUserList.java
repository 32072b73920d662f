/*
 * Builds a list of recommended users with two counters each. fromJson reads an ordered, paged uuid
 * list, a user array, and two JSON objects that map user uuids to counts. assemble then follows
 * the uuid order, keeps the users present in userMap, and wraps each one in a PkUserItem carrying
 * its pked and liked count. assemble appends, so it should run once after fromJson.
 */
package com.velvoto.estel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.velvoto.estel.model.base.Assemblable;
import com.velvoto.estel.model.base.PkUserItem;
import com.velvoto.estel.helper.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RecommendUserList implements Assemblable {

    private PagedUuidList recommendUserUuids;

    private Map<String, User> userMap = new HashMap<>();

    /**
     * Both maps are keyed by user uuid; assemble looks them up with the found user's getUuid, not
     * with the list entry.
     */
    private Map<String, Integer> pkedCounts = new HashMap<>();
    private Map<String, Integer> likedCounts = new HashMap<>();

    private List<PkUserItem> userList = new ArrayList<>();

    public final PagedUuidList getRecommend_user_uuids() {
        return recommendUserUuids;
    }

    public final List<PkUserItem> getUserList() {
        return userList;
    }

    @Override
    public final void assemble() {
        if (recommendUserUuids != null) {
            // Example: uuids [a, b], with only a in userMap and pkedCounts {a: 3}, give one item
            // for a with pked 3 and liked 0.
            for (String uuid : recommendUserUuids.getList()) {
                User user = userMap.get(uuid);
                if (user != null) {
                    // A user missing from a count map gets 0 for that count.
                    Integer pkedCount = pkedCounts.get(user.getUuid());
                    Integer likedCount = likedCounts.get(user.getUuid());
                    PkUserItem item = new PkUserItem(user);
                    item.setPkedCount(pkedCount == null ? 0 : pkedCount);
                    item.setLikedCount(likedCount == null ? 0 : likedCount);

                    userList.add(item);
                }
            }
        }
    }

    public static RecommendUserList fromJson(JSONObject response) {
        RecommendUserList recommendUserList = new RecommendUserList();

        // A null response gives an object whose assemble produces an empty userList, since
        // recommendUserUuids stays null.
        if (response == null) {
            return recommendUserList;
        }

        // PagedUuidList recommendUserUuids
        if (response.containsKey("recommend_user_uuids")) {
            PagedUuidList userUuids = new PagedUuidList();
            userUuids.fillFrom(response.getJSONObject("recommend_user_uuids"));
            recommendUserList.recommendUserUuids = userUuids;
        }

        // Map<String, User> userMap
        if (response.containsKey("users")) {
            String jsonArray = response.getJSONArray("users").toString();
            List<User> users = JSON.parseArray(jsonArray, User.class);
            if (!CollectionUtils.isEmpty(users)) {
                recommendUserList.userMap = CollectionUtils.toMap(users);
            }
        }

        // Map<String, Integer> likedCounts
        if (response.containsKey("liked_counts")) {
            String jsonObject = response.getJSONObject("liked_counts").toString();
            // The anonymous TypeReference keeps the generic type, so each value is bound as an
            // Integer.
            Map<String, Integer> likedCounts = JSON.parseObject(jsonObject, new TypeReference<Map<String, Integer>>() {
            });
            // An empty object keeps the default empty map, so every user gets 0 for this count.
            if (!CollectionUtils.isEmpty(likedCounts)) {
                recommendUserList.likedCounts = likedCounts;
            }
        }

        // Map<String, Integer> pkedCounts
        if (response.containsKey("pked_counts")) {
            String jsonObject = response.getJSONObject("pked_counts").toString();
            Map<String, Integer> pkedCounts = JSON.parseObject(jsonObject, new TypeReference<Map<String, Integer>>() {
            });
            if (!CollectionUtils.isEmpty(pkedCounts)) {
                recommendUserList.pkedCounts = pkedCounts;
            }
        }

        return recommendUserList;
    }
}
