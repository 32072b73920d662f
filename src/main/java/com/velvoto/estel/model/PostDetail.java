/*
 * Holds the payload for one post's detail view, on top of the comment data it inherits from
 * CommentResponse. fromJson copies raw pieces out of a JSON response: the post, its topic, user,
 * comment and post maps keyed by uuid, an ordered list of related post uuids, and a list of titled
 * post groups. assemble must run after that. It calls the parent's assemble, resolves the post's
 * author from userMap, and turns the uuid lists into FeedItem lists, with separator items and
 * header ranges for the groups. The lists only grow, so a second assemble call appends every item
 * again.
 */
package com.velvoto.estel.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.model.base.HeaderItem;
import com.velvoto.estel.helper.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PostDetail extends CommentResponse {

    /**
     * Lookup table for the related and grouped uuid lists; the main post is parsed on its own into
     * post.
     */
    private Map<String, Post> postMap = new HashMap<>();

    private Post post;
    private Topic topic;
    /**
     * Author of post, resolved in assemble; it stays null until then, and also when userMap lacks
     * the author.
     */
    private User postUser;

    private String relativePostTitle;

    private List<String> relativePostUuids = new ArrayList<>();
    /**
     * Titled groups of post uuids; assemble trims each group's uuid list in place to the posts
     * found in postMap.
     */
    private List<PostGroup> multiSectionPosts = new ArrayList<>();

    private List<HeaderItem> headerSessions = new ArrayList<>();
    /**
     * Posts of every group in order, with one separator FeedItem between consecutive groups; the
     * ranges in headerSessions index into this list.
     */
    private List<FeedItem> multiPkPostList = new ArrayList<>();
    private List<FeedItem> relativePostList = new ArrayList<>();

    public final Post getPost() {
        return post;
    }

    public final Topic getTopic() {
        return topic;
    }

    public final User getPostUser() {
        return postUser;
    }

    public final List<FeedItem> getRelativePostList() {
        return relativePostList;
    }

    public final String getRelativePostTitle() {
        return relativePostTitle;
    }

    public final List<HeaderItem> getHeaderSessions() {
        return headerSessions;
    }

    public final List<FeedItem> getMultiPkPostList() {
        return multiPkPostList;
    }

    @Override
    public final void assemble() {
        // Lets CommentResponse assemble its own data before the post lists are built here.
        super.assemble();

        if (post != null) {
            postUser = userMap.get(post.getAuthor_uuid());
        }

        // Related items keep the order of relativePostUuids and skip uuids absent from postMap.
        // Each item gets this detail's topic rather than a topic looked up per post, and gets a
        // null user when its author is not in userMap.
        if (!CollectionUtils.isEmpty(relativePostUuids)) {
            for (String uuid : relativePostUuids) {
                Post p = postMap.get(uuid);
                if (p != null) {
                    User pUser = userMap.get(p.getAuthor_uuid());
                    FeedItem pItem = new FeedItem(p);
                    pItem.setUser(pUser);
                    pItem.setTopic(topic);
                    relativePostList.add(pItem);
                }
            }
        }

        if (!CollectionUtils.isEmpty(multiSectionPosts)) {
            int groupSize = multiSectionPosts.size();
            int index = 0;
            // Header ranges are inclusive positions in multiPkPostList that leave out the
            // separator. For sections of 3 and 2 found posts: the first header is 0..2, the
            // separator sits at 3, and the second header is 4..5. Uuids with no entry in postMap
            // are dropped first, so ranges are sized from the posts found.
            for (int i = 0; i < groupSize; i++) {
                PostGroup group = multiSectionPosts.get(i);
                List<String> uuids = group.getPost_uuids();
                // retainAll changes the group's own list, so after assemble each group's
                // getPost_uuids holds only found uuids. The size taken next therefore counts only
                // the posts that will be added.
                uuids.retainAll(postMap.keySet());
                int size = uuids.size();

                // separator item between sections
                if (i != 0) {
                    multiPkPostList.add(new FeedItem((byte) 0));
                    index += 1;
                }

                String title = group.getTitle();
                // A group with no found posts still gets a header, with its end one below its
                // start (for example 4..3), and it adds no items.
                headerSessions.add(new HeaderItem(index, index + size - 1, title));
                index += size;

                for (String uuid : uuids) {
                    Post p = postMap.get(uuid);
                    if (p != null) {
                        User pUser = userMap.get(p.getAuthor_uuid());
                        FeedItem pItem = new FeedItem(p);
                        pItem.setUser(pUser);
                        pItem.setTopic(topic);
                        multiPkPostList.add(pItem);
                    }
                }
            }
        }
    }

    public static PostDetail fromJson(JSONObject response) {
        PostDetail postDetail = new PostDetail();

        // A null response gives an empty detail: post and topic stay null, and the lists and
        // postMap stay empty.
        if (response == null) {
            return postDetail;
        }

        // PagedUuidList commentUuids
        if (response.containsKey("comment_uuids")) {
            PagedUuidList commentUuids = new PagedUuidList();
            commentUuids.fillFrom(response.getJSONObject("comment_uuids"));
            postDetail.commentUuids = commentUuids;
        }

        // Map<String, User> userMap
        if (response.containsKey("users")) {
            String jsonArray = response.getJSONArray("users").toString();
            List<User> users = JSON.parseArray(jsonArray, User.class);
            // An empty users list leaves the inherited userMap as it was.
            if (!CollectionUtils.isEmpty(users)) {
                postDetail.userMap = CollectionUtils.toMap(users);
            }
        }

        // Map<String, Comment> commentMap
        if (response.containsKey("comments")) {
            String jsonArray = response.getJSONArray("comments").toString();
            List<Comment> comments = JSON.parseArray(jsonArray, Comment.class);
            if (!CollectionUtils.isEmpty(comments)) {
                postDetail.commentMap = CollectionUtils.toMap(comments);
            }
        }

        // Post post;
        if (response.containsKey("post")) {
            String jsonObject = response.getJSONObject("post").toString();
            // The sub-object is turned back into text and parsed into a Post through its
            // snake_case setters; for example, a key topic_uuid reaches setTopic_uuid.
            postDetail.post = JSON.parseObject(jsonObject, Post.class);
        }

        // Map<String, Post> postMap
        if (response.containsKey("posts")) {
            String jsonArray = response.getJSONArray("posts").toString();
            List<Post> posts = JSON.parseArray(jsonArray, Post.class);
            if (!CollectionUtils.isEmpty(posts)) {
                postDetail.postMap = CollectionUtils.toMap(posts);
            }
        }

        // Topic topic
        if (response.containsKey("topic")) {
            String jsonObject = response.getJSONObject("topic").toString();
            postDetail.topic = JSON.parseObject(jsonObject, Topic.class);
        }

        // Map<String, User> userMap
        if (response.containsKey("users")) {
            String jsonArray = response.getJSONArray("users").toString();
            List<User> users = JSON.parseArray(jsonArray, User.class);
            if (!CollectionUtils.isEmpty(users)) {
                postDetail.userMap = CollectionUtils.toMap(users);
            }
        }

        if (response.containsKey("relative_post_uuids")) {
            // relative_post_uuids is an object, not an array: its title goes to relativePostTitle,
            // and its list holds the uuids in the order assemble keeps.
            JSONObject relativePost = response.getJSONObject("relative_post_uuids");
            // getJSONObject gives null when the key maps to JSON null, so this check skips that
            // case.
            if (relativePost != null) {
                if (relativePost.containsKey("title")) {
                    postDetail.relativePostTitle = relativePost.getString("title");
                }

                if (relativePost.containsKey("list")) {
                    String jsonArray = relativePost.getJSONArray("list").toString();
                    List<String> uuids = JSON.parseArray(jsonArray, String.class);
                    // An empty list keeps the default empty ArrayList.
                    if (!CollectionUtils.isEmpty(uuids)) {
                        postDetail.relativePostUuids = uuids;
                    }
                }
            }
        }

        if (response.containsKey("multi_section_posts")) {
            String jsonArray = response.getJSONArray("multi_section_posts").toString();
            // Each element becomes a PostGroup, and assemble reads its title and post_uuids.
            List<PostGroup> posts = JSON.parseArray(jsonArray, PostGroup.class);
            if (!CollectionUtils.isEmpty(posts)) {
                postDetail.multiSectionPosts = posts;
            }
        }

        return postDetail;
    }
}
