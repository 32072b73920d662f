/*
 * Data holder for one notification: its uuid, integer type, related post, topic and sender uuids,
 * creation time, title and description. Its setters and getters use snake_case names such as
 * setPost_uuid, the same naming the fastjson-parsed models use for keys like post_uuid.
 */
package com.velvoto.estel.model;

import com.velvoto.estel.model.base.BaseModel;

public class Notification extends BaseModel {
    private String uuid;
    /**
     * NotificationResponse.assemble compares this with NotificationAdapter.TYPES; a type not in
     * that array keeps the notification out of the assembled list.
     */
    private int type;
    private String postUuid;
    private String topicUuid;

    private String fromUserUuid;

    private long createTime;
    private String title;
    private String desc;

    public void setCreate_time(long createTime) {
        this.createTime = createTime;
    }

    public void setFrom_user_uuid(String fromUserUuid) {
        this.fromUserUuid = fromUserUuid;
    }

    public void setPost_uuid(String postUuid) {
        this.postUuid = postUuid;
    }

    public void setTopic_uuid(String topicUuid) {
        this.topicUuid = topicUuid;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getCreate_time() {
        return createTime;
    }

    public String getFrom_user_uuid() {
        return fromUserUuid;
    }

    public String getPost_uuid() {
        return postUuid;
    }

    public String getTopic_uuid() {
        return topicUuid;
    }

    public int getType() {
        return type;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public String getTitle() {
        return title;
    }
}
