/*
 * The constructor fixes type and fills only the matching field. getPostExtend is null for a banner
 * cell and getOpItem is null for a post cell, so readers switch on getType first.
 */
package com.velvoto.estel.model.base;

import com.velvoto.estel.model.Banner;

/**
 * One cell of the discovery grid: type 0 is a post, type 1 an operation banner.
 */
public class DiscoveryItem {
    private final int type;
    private PostItem postExtend;
    private Banner opItem;

    public DiscoveryItem(PostItem postItem) {
        this.type = 0;
        this.postExtend = postItem;
    }

    public DiscoveryItem(Banner banner) {
        this.type = 1;
        this.opItem = banner;
    }

    public int getType() {
        return type;
    }

    public PostItem getPostExtend() {
        return postExtend;
    }

    public Banner getOpItem() {
        return opItem;
    }
}
