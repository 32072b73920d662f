/*
 * Bean for one post: the ids of its topic, author and cover, a video URL, a creation time,
 * counters and flags. Most accessors use snake_case names such as setTopic_uuid, so bean-based
 * JSON binding, like the fastjson parsing in the container classes, sees properties named
 * topic_uuid, like_count and so on, not the camelCase field names. Containers look posts up in
 * maps by uuid strings and use the topic and author ids to join each post to its Topic and User.
 */
package com.velvoto.estel.model;

import com.velvoto.estel.model.base.BaseModel;

public class Post extends BaseModel {

    private String uuid;
    private String topicUuid;
    private String authorUuid;
    private String videoUrl;
    private String coverUuid;
    /**
     * Stored as a long and passed through untouched; nothing here fixes its unit or epoch.
     */
    private long createTime;
    private int likeCount;
    private int dislikeCount;
    private int commentCount;
    private int evaluateStatus;
    /**
     * TopicPostPage reads this: a value of 1 puts the post in its blue list and 2 in its red list,
     * and any other value leaves the post out of both.
     */
    private int standpoint;

    /**
     * Set and read only through the snake_case accessors pk_post_uuid and pk_user_uuid; none of
     * the containers here look them up.
     */
    private String pkPostUuid;
    private String pkUserUuid;

    private int playCount;
    private int pkedCount;
    /**
     * played and editable use plain bean accessors, so their property names keep the camelCase
     * form.
     */
    private boolean played;
    private boolean editable;

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setTopic_uuid(String topicUuid) {
        this.topicUuid = topicUuid;
    }

    public void setAuthor_uuid(String authorUuid) {
        this.authorUuid = authorUuid;
    }

    public void setVideo_url(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setCover_uuid(String coverUuid) {
        this.coverUuid = coverUuid;
    }

    public void setCreate_time(long createTime) {
        this.createTime = createTime;
    }

    public void setLike_count(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setDislike_count(int dislikeCount) {
        this.dislikeCount = dislikeCount;
    }

    public void setEvaluate_status(int evaluateStatus) {
        this.evaluateStatus = evaluateStatus;
    }

    public void setStandpoint(int standpoint) {
        this.standpoint = standpoint;
    }

    public String getTopic_uuid() {
        return topicUuid;
    }

    public String getAuthor_uuid() {
        return authorUuid;
    }

    public String getVideo_url() {
        return videoUrl;
    }

    public String getCover_uuid() {
        return coverUuid;
    }

    public long getCreate_time() {
        return createTime;
    }

    public int getLike_count() {
        return likeCount;
    }

    public int getDislike_count() {
        return dislikeCount;
    }

    public int getEvaluate_status() {
        return evaluateStatus;
    }

    public int getStandpoint() {
        return standpoint;
    }

    public int getComment_count() {
        return commentCount;
    }

    public void setComment_count(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setPk_post_uuid(String pkPostUuid) {
        this.pkPostUuid = pkPostUuid;
    }

    public void setPk_user_uuid(String pkUserUuid) {
        this.pkUserUuid = pkUserUuid;
    }

    public void setPlay_count(int playCount) {
        this.playCount = playCount;
    }

    public String getPk_post_uuid() {
        return pkPostUuid;
    }

    public String getPk_user_uuid() {
        return pkUserUuid;
    }

    public int getPlay_count() {
        return playCount;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getPked_count() {
        return pkedCount;
    }

    public void setPked_count(int pkedCount) {
        this.pkedCount = pkedCount;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }
}
