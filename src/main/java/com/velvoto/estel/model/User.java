/*
 * Data holder for a user profile: uuid, name, avatar uuid, integer gender, two follow-relationship
 * flags and two medal image URLs. It extends BaseModel and returns its own uuid from getUuid;
 * CommentResponse and DiscoveryResponse look users up in their user maps by author uuid.
 */
package com.velvoto.estel.model;

import com.velvoto.estel.model.base.BaseModel;

public class User extends BaseModel {
    private String uuid;
    private String name;
    private String avatarUuid;
    private int gender;
    private boolean follower;
    private boolean following;
    private String medalUrl;
    private String medalLevelUrl;

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAvatar_uuid() {
        return avatarUuid;
    }

    public void setAvatar_uuid(String avatarUuid) {
        this.avatarUuid = avatarUuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * setIs_follower and setIs_following name the JSON keys is_follower and is_following under
     * fastjson's setter naming, while the boolean fields drop the is prefix.
     */
    public boolean is_follower() {
        return follower;
    }

    public void setIs_follower(boolean follower) {
        this.follower = follower;
    }

    public boolean is_following() {
        return following;
    }

    public void setIs_following(boolean following) {
        this.following = following;
    }

    public String getMedal_url() {
        return medalUrl;
    }

    public void setMedal_url(String medalUrl) {
        this.medalUrl = medalUrl;
    }

    public String getMedal_level_url() {
        return medalLevelUrl;
    }

    public void setMedal_level_url(String medalLevelUrl) {
        this.medalLevelUrl = medalLevelUrl;
    }
}
