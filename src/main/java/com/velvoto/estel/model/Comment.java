/*
 * Data holder for one comment as fastjson parses it from a comments array: its uuid, author uuid,
 * optional reply-target user uuid, creation time, editable flag and text.
 */
package com.velvoto.estel.model;

import com.velvoto.estel.model.base.BaseModel;

public class Comment extends BaseModel {
    private String uuid;
    private String authorUuid;
    /**
     * May be empty; CommentResponse looks up a reply user only when this is non-empty.
     */
    private String replyUserUuid;
    private long createTime;
    private boolean editable;
    private String text;

    @Override
    public String getUuid() {
        return uuid;
    }

    /**
     * Snake_case accessor names match JSON keys like author_uuid under fastjson's bean naming.
     */
    public String getAuthor_uuid() {
        return authorUuid;
    }

    public long getCreate_time() {
        return createTime;
    }

    public boolean getEditable() {
        return editable;
    }

    public String getText() {
        return text;
    }

    public void setAuthor_uuid(String uuid) {
        this.authorUuid = uuid;
    }

    public void setCreate_time(long createTime) {
        this.createTime = createTime;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getReply_user_uuid() {
        return replyUserUuid;
    }

    public void setReply_user_uuid(String replyUserUuid) {
        this.replyUserUuid = replyUserUuid;
    }
}
