/*
 * Checks that the model classes turn one parsed JSON page into display lists. Ids listed in page
 * order are looked up in the page's maps of posts, users, topics and banners, and ids with no
 * matching item are dropped. Each test parses a small object with fastjson, calls assemble, and
 * then reads the resulting lists. USERS and TOPICS are shared fragments spliced into several
 * inputs.
 */
package com.velvoto.estel.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.model.base.CommentItem;
import com.velvoto.estel.model.base.DiscoveryItem;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.model.base.HeaderItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Runs under Robolectric with a plain android.app.Application in place of any app-specific one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelAssemblyTest {
    /**
     * Two users, u1 named Ann and u2 named Bob, referenced in the inputs by author_uuid and
     * reply_user_uuid.
     */
    private static final String USERS = "'users':[{'uuid':'u1','name':'Ann'},{'uuid':'u2','name':'Bob'}]";
    private static final String TOPICS = "'topics':[{'uuid':'t1','title':'Tea'}]";

    @Test
    public void postListJoinsPostsWithAuthorsAndTopicsInPageOrder() {
        // The page lists p2, an unknown id and p1; p2's author is unknown and p2 has no topic.
        PostList list = PostList.fromJson(JSON.parseObject("{'post_uuids':{'list':['p2','gone','p1']},"
                + "'posts':[{'uuid':'p1','author_uuid':'u1','topic_uuid':'t1'},{'uuid':'p2','author_uuid':'nobody'}],"
                + USERS + "," + TOPICS + "}"));
        list.assemble();

        List<FeedItem> items = list.getPostList();
        // gone has no post, so only p2 and p1 remain, in list order rather than in the order of
        // the posts array.
        assertEquals(2, items.size());
        assertEquals("p2", items.get(0).getPost().getUuid());
        // An unknown author leaves the user null but keeps the post.
        assertNull(items.get(0).getUser());
        assertEquals("Ann", items.get(1).getUser().getName());
        assertEquals("Tea", items.get(1).getTopic().getTitle());
    }

    @Test
    public void topicFeedKeepsKnownTopicsInPageOrder() {
        // Only t1 appears in topics, so gone is dropped; hasmore and show_new_post_guide come
        // through as parsed.
        TopicFeed feed = TopicFeed.fromJson(JSON.parseObject("{'topic_uuids':{'list':['gone','t1'],'hasmore':true},"
                + TOPICS + ",'topic_misc_info':{'t1':{'blue':'p1'}},'show_new_post_guide':true}"));
        feed.assemble();

        assertEquals(1, feed.getTopicList().size());
        assertEquals("Tea", feed.getTopicList().get(0).getTitle());
        assertTrue(feed.getTopic_uuids().isHasmore());
        assertTrue(feed.isShow_new_post_guide());
    }

    @Test
    public void discoveryMixesBannersAndDescribedPosts() {
        // Items are typed by prefix: op:b1 is a banner and post:p1 a post, while video:v1 and the
        // bare plain are not kept.
        DiscoveryResponse response = DiscoveryResponse.parseDiscovery(JSON.parseObject(
                "{'recommend_item_uuids':{'list':['op:b1','post:p1','video:v1','plain']},"
                        + "'op_items':[{'uuid':'b1','uri':'estel://topic/t1'}],"
                        + "'posts':[{'uuid':'p1','author_uuid':'u1','topic_uuid':'t1'}],"
                        + "'recommend_description':{'p1':'Hot today'}," + USERS + "," + TOPICS + "}"));
        response.assemble();

        List<DiscoveryItem> items = response.getDiscoveryList();
        assertEquals(2, items.size());
        // Type 1 marks the banner and type 0 the post; the banner comes first, as in the list.
        assertEquals(1, items.get(0).getType());
        assertEquals("estel://topic/t1", items.get(0).getOpItem().getUri());
        assertEquals(0, items.get(1).getType());
        FeedItem post = items.get(1).getPostExtend();
        // The description comes from recommend_description, keyed by the post id.
        assertEquals("Hot today", post.getDescription());
        assertEquals("Ann", post.getUser().getName());
        assertEquals("Tea", post.getTopic().getTitle());
    }

    @Test
    public void postDetailBuildsSectionsWithSeparatorsAndThisTopic() {
        // Post p0 is by u2 and this page's topic is t1. p1 carries the topic id other, while p2
        // and p3 carry none. Section A holds p1 and p2, section B holds p3.
        PostDetail detail = PostDetail.fromJson(JSON.parseObject("{'post':{'uuid':'p0','author_uuid':'u2'},"
                + "'topic':{'uuid':'t1','title':'Tea'},"
                + "'posts':[{'uuid':'p1','author_uuid':'u1','topic_uuid':'other'},{'uuid':'p2','author_uuid':'u2'},{'uuid':'p3','author_uuid':'u1'}],"
                + "'relative_post_uuids':{'title':'More','list':['p3']},"
                + "'multi_section_posts':[{'title':'A','post_uuids':['p1','p2']},{'title':'B','post_uuids':['p3']}],"
                + USERS + "}"));
        detail.assemble();

        assertEquals("Bob", detail.getPostUser().getName());
        assertEquals("More", detail.getRelativePostTitle());
        // p3 has no topic_uuid yet gets Tea, the page's own topic.
        assertEquals("Tea", detail.getRelativePostList().get(0).getTopic().getTitle());

        List<FeedItem> pk = detail.getMultiPkPostList();
        // Sections A and B give p1, p2, a separator, then p3: four rows.
        assertEquals(4, pk.size());
        assertTrue(pk.get(2).isSeparator());
        assertEquals("p3", pk.get(3).getPost().getUuid());
        // p1's own topic id other is overridden too, so every post on the page gets the page's
        // topic.
        assertEquals("Tea", pk.get(0).getTopic().getTitle());

        HeaderItem second = detail.getHeaderSessions().get(1);
        // Header ranges are positions in that list: A covers 0 to 1, and B starts after the
        // separator at 3 and ends at 3.
        assertEquals(0, detail.getHeaderSessions().get(0).getFirstPosition());
        assertEquals(1, detail.getHeaderSessions().get(0).getLastPosition());
        assertEquals(3, second.getFirstPosition());
        assertEquals(3, second.getLastPosition());
        assertEquals("B", second.getTitle());
    }

    @Test
    public void discoverySkipsUuidsMissingFromTheirMaps() {
        // op:gone and post:gone have no entry in their maps, and op_items is absent altogether, so
        // only post:p1 survives.
        DiscoveryResponse response = DiscoveryResponse.parseDiscovery(JSON.parseObject(
                "{'recommend_item_uuids':{'list':['op:gone','post:gone','post:p1']},"
                        + "'posts':[{'uuid':'p1','author_uuid':'u1'}]," + USERS + "}"));
        response.assemble();

        List<DiscoveryItem> items = response.getDiscoveryList();
        assertEquals(1, items.size());
        assertEquals("p1", items.get(0).getPostExtend().getPost().getUuid());
    }

    @Test
    public void postDetailSectionRangesCountOnlyFoundPosts() {
        // Section A names p1 and gone, and only p1 exists.
        PostDetail detail = PostDetail.fromJson(JSON.parseObject("{'posts':[{'uuid':'p1'},{'uuid':'p2'}],"
                + "'multi_section_posts':[{'title':'A','post_uuids':['p1','gone']},{'title':'B','post_uuids':['p2']}]}"));
        detail.assemble();

        List<FeedItem> pk = detail.getMultiPkPostList();
        // The rows are p1, a separator and p2; the missing id takes no row, so A ends at 0 and B
        // sits at 2.
        assertEquals(3, pk.size());
        assertTrue(pk.get(1).isSeparator());
        assertEquals(0, detail.getHeaderSessions().get(0).getLastPosition());
        assertEquals(2, detail.getHeaderSessions().get(1).getFirstPosition());
        assertEquals(2, detail.getHeaderSessions().get(1).getLastPosition());
    }

    @Test
    public void recommendedUsersWithoutCountsGetZero() {
        // Only u1 has a pked count.
        RecommendUserList list = RecommendUserList.fromJson(JSON.parseObject("{'recommend_user_uuids':{'list':['u1','u2']},"
                + USERS + ",'pked_counts':{'u1':3}}"));
        list.assemble();

        assertEquals(2, list.getUserList().size());
        // Counts absent from the input read as 0, both the liked count for u1 and the pked count
        // for u2.
        assertEquals(3, list.getUserList().get(0).getPkedCount());
        assertEquals(0, list.getUserList().get(0).getLikedCount());
        assertEquals(0, list.getUserList().get(1).getPkedCount());
    }

    @Test
    public void commentsWithoutAuthorAreDroppedAndRepliesNameTheirUser() {
        // c1 is by Ann and replies to Bob; c2's author is unknown.
        CommentResponse response = CommentResponse.parseCommentList(JSON.parseObject("{'comment_uuids':{'list':['c1','c2']},"
                + "'comments':[{'uuid':'c1','author_uuid':'u1','reply_user_uuid':'u2','text':'hi'},{'uuid':'c2','author_uuid':'nobody'}],"
                + USERS + "}"));
        response.assemble();

        List<CommentItem> items = response.getCommentList();
        // c2 is dropped for its unknown author, unlike posts, which keep an unknown author as a
        // null user.
        assertEquals(1, items.size());
        assertEquals("hi", items.get(0).getComment().getText());
        assertEquals("Ann", items.get(0).getUser().getName());
        assertEquals("Bob", items.get(0).getReplyUser().getName());
    }
}
