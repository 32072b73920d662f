/*
 * Bean for one topic: an id, a title, two text fields, a description, a rate, a post count and two
 * reply flags. Snake_case accessors such as setText_1 and setPost_count set the property names
 * that JSON binding uses, for example text_1 and post_count.
 */
package com.velvoto.estel.model;

import com.velvoto.estel.model.base.BaseModel;

public class Topic extends BaseModel {

    private String uuid;
    private String title;
    private String text1;
    private String text2;
    private String description;

    /**
     * Starts at 0.5 and keeps that value unless setRate is called, for example when the parsed
     * JSON has no rate.
     */
    private float rate = 0.5f;
    private int postCount;

    /**
     * These are exposed as allow_reply_blue and allow_reply_red through is/set accessors.
     */
    private boolean allowReplyBlue;
    private boolean allowReplyRed;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText_2(String text2) {
        this.text2 = text2;
    }

    public void setText_1(String text1) {
        this.text1 = text1;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public String getText_2() {
        return text2;
    }

    public String getText_1() {
        return text1;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setPost_count(int postCount) {
        this.postCount = postCount;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public int getPost_count() {
        return postCount;
    }

    public float getRate() {
        return rate;
    }

    public boolean isAllow_reply_blue() {
        return allowReplyBlue;
    }

    public void setAllow_reply_blue(boolean allowReplyBlue) {
        this.allowReplyBlue = allowReplyBlue;
    }

    public boolean isAllow_reply_red() {
        return allowReplyRed;
    }

    public void setAllow_reply_red(boolean allowReplyRed) {
        this.allowReplyRed = allowReplyRed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
