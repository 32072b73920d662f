/*
 * Holds a page of user uuids and a user map, both public for whoever fills them; assemble turns
 * the page into an ordered list of users.
 */
package com.velvoto.estel.model;

import com.velvoto.estel.model.base.Assemblable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UserResponse implements Assemblable {
    public Map<String, User> userMap = new HashMap<>();
    public PagedUuidList userUuids;

    private List<User> userList = new ArrayList<>();

    public final Map<String, User> getUserMap() {
        return userMap;
    }

    public final List<User> getUserList() {
        return userList;
    }

    public final PagedUuidList getUser_uuids() {
        return userUuids;
    }

    /**
     * Uuids with no matching user are skipped, a null userUuids adds nothing, and a second call
     * appends the users again.
     */
    @Override
    public final void assemble() {
        if (userUuids != null) {
            for (String uuid : userUuids.getList()) {
                User user = userMap.get(uuid);
                if (user != null) {
                    userList.add(user);
                }
            }
        }
    }
}
