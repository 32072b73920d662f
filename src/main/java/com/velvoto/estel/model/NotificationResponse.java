/*
 * Holds one page of notifications together with the users, posts and topics they refer to, all in
 * public fields for whoever fills them. assemble walks the uuid list in order and keeps only
 * notifications that are in the map and whose type the adapter lists.
 */
package com.velvoto.estel.model;

import com.velvoto.estel.adapter.NotificationAdapter;
import com.velvoto.estel.model.base.Assemblable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NotificationResponse implements Assemblable {
    /**
     * Public and initially null or empty; whoever fills these fields must do so before calling
     * assemble.
     */
    public PagedUuidList notificationUuids;
    public Map<String, Notification> notificationMap = new HashMap<>();
    public Map<String, User> userMap = new HashMap<>();
    public Map<String, Post> postMap = new HashMap<>();
    public Map<String, Topic> topicMap = new HashMap<>();

    private List<Notification> notificationList = new ArrayList<>();

    public final PagedUuidList getNotification_uuids() {
        return notificationUuids;
    }

    public final Map<String, Post> getPostMap() {
        return postMap;
    }

    public final Map<String, User> getUserMap() {
        return userMap;
    }

    public final Map<String, Topic> getTopicMap() {
        return topicMap;
    }

    public final List<Notification> getNotificationList() {
        return notificationList;
    }

    @Override
    public final void assemble() {
        if (notificationUuids != null) {
            for (String uuid : notificationUuids.getList()) {
                Notification notification = notificationMap.get(uuid);
                if (notification == null) {
                    continue;
                }
                // only keep types the adapter can display
                boolean contains = false;
                // Linear scan of NotificationAdapter.TYPES; for example, type 3 is kept only if 3
                // appears in that array, and otherwise it is dropped without notice.
                for (int i : NotificationAdapter.TYPES) {
                    if (i == notification.getType()) {
                        contains = true;
                        break;
                    }
                }
                if (contains) {
                    notificationList.add(notification);
                }
            }
        }
    }
}
