/*
 * Plain data holder for a banner-style item that fastjson fills from the op_items array: a uuid,
 * an image URL with its width and height, and a uri.
 */
package com.velvoto.estel.model;

import com.velvoto.estel.model.base.BaseModel;

public class Banner extends BaseModel {
    private String uuid;
    private String imgUrl;
    private int imgHeight;
    private int imgWidth;
    private String uri;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Accessors use snake_case names such as getImg_url, so fastjson's bean naming maps them to
     * JSON keys like img_url.
     */
    public String getImg_url() {
        return imgUrl;
    }

    public void setImg_url(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public int getImg_height() {
        return imgHeight;
    }

    public void setImg_height(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getImg_width() {
        return imgWidth;
    }

    public void setImg_width(int imgWidth) {
        this.imgWidth = imgWidth;
    }
}
