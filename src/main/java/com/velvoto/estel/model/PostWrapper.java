/*
 * Holds one Post under a post property with plain accessors.
 */
package com.velvoto.estel.model;

public class PostWrapper {
    private Post post;

    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }
}
