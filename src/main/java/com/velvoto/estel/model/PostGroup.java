/*
 * Mutable pair of a title and an ordered list of post uuids; the list starts empty, but
 * setPost_uuids can replace it, null included.
 */
package com.velvoto.estel.model;

import java.util.ArrayList;
import java.util.List;

public class PostGroup {
    private String title;
    private List<String> postUuids = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<String> getPost_uuids() {
        return postUuids;
    }

    public void setPost_uuids(List<String> postUuids) {
        this.postUuids = postUuids;
    }

}
