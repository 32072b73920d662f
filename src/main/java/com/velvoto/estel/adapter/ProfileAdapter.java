/*
 * Drives a profile screen list: one header row with the user's details, counts and post/topic tab
 * buttons, then either the user's posts or topics, then a loading footer. updateProfile replaces
 * all data from a profile response. appendPosts and appendTopics add later pages and merge the
 * lookup maps, and each tab keeps its own PagingState. The header holder calls back onTabSelected,
 * which switches listType and redraws every row. Item count, view types and the footer's has-more
 * flag all follow the active tab.
 */
package com.velvoto.estel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.helper.AppUtils;
import com.velvoto.estel.model.ColorPair;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.PostList;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.TopicFeed;
import com.velvoto.estel.model.User;
import com.velvoto.estel.model.UserProfile;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.viewholder.LoadingViewHolder;
import com.velvoto.estel.viewholder.ProfileHeaderViewHolder;
import com.velvoto.estel.viewholder.ProfileFollowClickListener;
import com.velvoto.estel.viewholder.ProfileFansClickListener;
import com.velvoto.estel.viewholder.ProfileFollowingClickListener;
import com.velvoto.estel.viewholder.ProfilePostHolder;
import com.velvoto.estel.viewholder.TopicViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ProfileHeaderViewHolder.ProfileTabListener {
    /**
     * View type ids. Header and footer ids are used on both tabs, post ids only when listType is
     * 0, and the topic id only when it is 1.
     */
    private static final int FROM_HEADER = 0;
    private static final int FROM_BLUE_POST = 1;
    private static final int FROM_RED_POST = 2;
    private static final int FROM_TOPIC = 3;
    private static final int FROM_FOOTER = 4;
    /**
     * Held by getItemViewType, getItemCount, updateProfile and the append methods, so list sizes
     * and contents are read and replaced together.
     */
    private final Object lock = new Object();
    /**
     * Public and final: callers can change the contents of these lists without taking the lock.
     */
    public final List<FeedItem> posts = new ArrayList<>();
    public final List<Topic> topics = new ArrayList<>();
    private final Map<String, User> userMap = new HashMap<>();
    private final Map<String, Post> postMap = new HashMap<>();
    /**
     * Passed whole to TopicViewHolder.bind together with postMap and userMap.
     */
    private final Map<String, ColorPair> topicStandPointMap = new HashMap<>();
    private final PagingState postLoadMore = new PagingState();
    private final PagingState topicLoadMore = new PagingState();
    /**
     * Selects which userMap entry becomes profileUser. setUserUuid only takes effect at the next
     * updateProfile.
     */
    private String userUuid;
    private User profileUser;
    // 0: posts, 1: topics
    private int listType = 0;
    private int likedCount;
    private int pkCount;
    public int followerCount;
    private int followingCount;
    private int postCount;
    private int topicCount;

    public ProfileAdapter(String userUuid) {
        this.userUuid = userUuid;
    }

    public void setUserUuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public int getListType() {
        return listType;
    }

    @Override
    public void onTabSelected(int listType) {
        this.listType = listType;
        notifyDataSetChanged();
    }

    public void setProfileUser(User user) {
        this.profileUser = user;
    }

    public User getProfileUser() {
        return profileUser;
    }

    public PagingState getPostLoadMoreImpl() {
        return postLoadMore;
    }

    public PagingState getTopicLoadMoreImpl() {
        return topicLoadMore;
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (lock) {
            // Position 0 is always the header, whatever the tab or data.
            if (position == 0) {
                // With 3 posts on the post tab, positions 1 to 3 are posts at index position - 1,
                // and position 4 falls through to the footer.
                return FROM_HEADER;
            } else if (listType == 0 && position < posts.size() + getHeaderCount()) {
                // 帖子
                int index = position - getHeaderCount();
                // Standpoint 1 gives the blue layout, and any other value gives red.
                return posts.get(index).getPost().getStandpoint() == 1 ? FROM_BLUE_POST : FROM_RED_POST;
            } else if (listType == 1 && position < topics.size() + getHeaderCount()) {
                // 话题
                return FROM_TOPIC;
            }
            // Reached for the last position, and for any position the active tab's list does not
            // cover.
            return FROM_FOOTER;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case FROM_BLUE_POST:
                holder = ProfilePostHolder.createBlue(parent);
                break;
            case FROM_RED_POST:
                holder = ProfilePostHolder.createRed(parent);
                break;
            case FROM_TOPIC:
                holder = TopicViewHolder.create(parent);
                break;
            case FROM_HEADER:
                holder = ProfileHeaderViewHolder.create(parent, this);
                break;
            case FROM_FOOTER:
                holder = LoadingViewHolder.create(parent, DimenUtils.getDimensionPixelSize(R.dimen.mtrl_space_12));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case FROM_HEADER: {
                ProfileHeaderViewHolder headerHolder = (ProfileHeaderViewHolder) holder;
                // profileUser stays null if updateProfile found no user for userUuid. In that case
                // the follow button is hidden, counts and tabs are still bound, and the click
                // listeners are given null.
                User user = profileUser;
                if (user != null) {
                    headerHolder.avatarView.setImageURI(AppUtils.buildImageUri(user.getAvatar_uuid(), headerHolder.avatarSize));
                    headerHolder.nameView.setText(user.getName());
                    headerHolder.followButton.controller.updateSelfState(user.getUuid());
                    headerHolder.followButton.setFollowState(user);
                    String medalUrl = user.getMedal_url();
                    // A medal image is set only when its URL is non-empty. With no URL, the view
                    // is left as it was.
                    if (!TextUtils.isEmpty(medalUrl)) {
                        headerHolder.medalView.setImageURI(Uri.parse(medalUrl));
                    }
                    String medalLevelUrl = user.getMedal_level_url();
                    if (!TextUtils.isEmpty(medalLevelUrl)) {
                        headerHolder.medalLevelView.setImageURI(Uri.parse(medalLevelUrl));
                    }
                } else {
                    headerHolder.followButton.setVisibility(View.GONE);
                }
                headerHolder.followButton.setOnClickListener(new ProfileFollowClickListener(headerHolder, user));
                headerHolder.pkCountView.setCount(pkCount);
                headerHolder.likeCountView.setCount(likedCount);
                headerHolder.fansCountView.setCount(followerCount);
                headerHolder.followCountView.setCount(followingCount);
                headerHolder.fansCountView.setOnClickListener(new ProfileFansClickListener(headerHolder, user));
                headerHolder.followCountView.setOnClickListener(new ProfileFollowingClickListener(headerHolder, user));
                // Totals come from the profile response counts, not from the loaded list sizes, so
                // they show the full numbers before later pages load.
                headerHolder.postCountView.setText(String.format(App.getContext().getString(R.string.profile_post_count_format),
                        postCount));
                headerHolder.topicCountView.setText(String.format(App.getContext().getString(R.string.profile_topic_count_format),
                        topicCount));
                // The break inside the if ends the case, so the topic-selected lines below run
                // only when listType is not 0.
                if (listType == 0) {
                    headerHolder.postButton.setSelected(true);
                    headerHolder.topicButton.setSelected(false);
                    break;
                }
                headerHolder.postButton.setSelected(false);
                headerHolder.topicButton.setSelected(true);
                break;
            }
            case FROM_BLUE_POST: {
                // Subtracts the single header row, so position 1 reads posts.get(0).
                int index = position - getHeaderCount();
                FeedItem item = posts.get(index);
                ((ProfilePostHolder) holder).bind(item);
                break;
            }
            case FROM_RED_POST: {
                int index = position - getHeaderCount();
                FeedItem item = posts.get(index);
                ((ProfilePostHolder) holder).bind(item);
                break;
            }
            case FROM_TOPIC: {
                int index = position - getHeaderCount();
                ((TopicViewHolder) holder).bind(topics.get(index), postMap, userMap, topicStandPointMap);
                break;
            }
            case FROM_FOOTER:
                ((LoadingViewHolder) holder).setLoading(listType == 0 ? postLoadMore.isHasMore() : topicLoadMore.isHasMore());
                break;
        }
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            // Only the active tab's list is counted, and header and footer add 2. An empty profile
            // still has 2 rows, and 5 topics on the topic tab give 7.
            int count = listType == 0 ? posts.size() : topics.size();
            return count + getHeaderCount() + getFooterCount();
        }
    }

    public int getHeaderCount() {
        return 1;
    }

    public int getFooterCount() {
        return 1;
    }

    /**
     * Everything is cleared first, so posts, topics and map entries from a previous profile do not
     * survive into the new one.
     */
    public void updateProfile(UserProfile userProfile) {
        synchronized (lock) {
            posts.clear();
            topics.clear();
            userMap.clear();
            postMap.clear();
            topicStandPointMap.clear();
            // count
            likedCount = userProfile.getLiked_count();
            pkCount = userProfile.getPk_count();
            followerCount = userProfile.getFollower_count();
            followingCount = userProfile.getFollowing_count();
            postCount = userProfile.getPost_count();
            topicCount = userProfile.getTopic_count();
            // posts
            posts.addAll(userProfile.getPostList());
            postLoadMore.setCursorId(userProfile.getPost_uuids().getCursor());
            postLoadMore.setHasMore(userProfile.getPost_uuids().isHasmore());
            // topics
            topics.addAll(userProfile.getTopicList());
            topicLoadMore.setCursorId(userProfile.getTopic_uuids().getCursor());
            topicLoadMore.setHasMore(userProfile.getTopic_uuids().isHasmore());
            // map
            userMap.putAll(userProfile.getUserMap());
            postMap.putAll(userProfile.getPostMap());
            topicStandPointMap.putAll(userProfile.getTopicStandPointMap());
            // user
            profileUser = userMap.get(userUuid);
        }
    }

    /**
     * Adds a page of posts and updates only the post cursor. The topic list and topicStandPointMap
     * are left untouched.
     */
    public void appendPosts(PostList postList) {
        synchronized (lock) {
            posts.addAll(postList.getPostList());
            postLoadMore.setCursorId(postList.getPost_uuids().getCursor());
            postLoadMore.setHasMore(postList.getPost_uuids().isHasmore());
            // 合并到map中
            postMap.putAll(postList.getPostMap());
            userMap.putAll(postList.getUserMap());
        }
    }

    public void appendTopics(TopicFeed topicFeed) {
        synchronized (lock) {
            topics.addAll(topicFeed.getTopicList());
            topicLoadMore.setCursorId(topicFeed.getTopic_uuids().getCursor());
            topicLoadMore.setHasMore(topicFeed.getTopic_uuids().isHasmore());
            // 合并到map中
            userMap.putAll(topicFeed.getUserMap());
            postMap.putAll(topicFeed.getPostMap());
            topicStandPointMap.putAll(topicFeed.getTopicStandPointMap());
        }
    }

    /**
     * Checks both lists regardless of the active tab, unlike getItemCount, which counts only one.
     */
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(posts) && CollectionUtils.isEmpty(topics);
    }
}
