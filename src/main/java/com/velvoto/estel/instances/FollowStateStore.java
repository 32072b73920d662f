/*
 * A process-wide concurrent map of users keyed by uuid, created lazily with double-checked locking
 * and cleared by AccountManager.logout.
 */
package com.velvoto.estel.instances;

import com.velvoto.estel.model.User;

import java.util.concurrent.ConcurrentHashMap;

public class FollowStateStore extends ConcurrentHashMap<String, User> {
    private static volatile FollowStateStore sInstance = null;

    public static FollowStateStore getInstance() {
        if (sInstance == null) {
            synchronized (AccountManager.class) {
                if (sInstance == null) {
                    sInstance = new FollowStateStore();
                }
            }
        }
        return sInstance;
    }

    public void put(User user) {
        // A second user with the same uuid replaces the first.
        put(user.getUuid(), user);
    }
}
