/*
 * Shows paged topics followed by a loading footer. Besides the topic list it keeps three
 * string-keyed lookup maps for users, posts and color pairs, and each TopicViewHolder bind
 * receives them whole along with its topic. setTopics empties the maps and the list before
 * addTopics merges a feed into them. Later pages add entries and replace the ones with the same
 * key.
 */
package com.velvoto.estel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.model.ColorPair;
import com.velvoto.estel.model.Post;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.TopicFeed;
import com.velvoto.estel.model.User;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.viewholder.LoadingViewHolder;
import com.velvoto.estel.viewholder.TopicViewHolder;

import java.util.HashMap;
import java.util.Map;

public final class TopicAdapter extends BaseListAdapter<Topic, RecyclerView.ViewHolder> {
    /**
     * The three maps are shared by every bound row and grow across pages until setTopics clears
     * them.
     */
    private final Map<String, User> userMap = new HashMap<>();
    private final Map<String, Post> postMap = new HashMap<>();
    private final Map<String, ColorPair> topicStandPointMap = new HashMap<>();

    private final PagingState loadMoreHelper = new PagingState();

    public PagingState getLoadMoreImpl() {
        return loadMoreHelper;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last topic is the footer: with 2 topics, position 2 gives 1.
        return position < list.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: {
                holder = TopicViewHolder.create(parent);
                break;
            }
            case 1: {
                holder = LoadingViewHolder.create(parent, 0);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 0: {
                ((TopicViewHolder) holder).bind(list.get(position), postMap, userMap, topicStandPointMap);
                break;
            }
            case 1: {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                loadingViewHolder.setLoading(loadMoreHelper.isHasMore());
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The footer is always counted, so an empty list still shows one row.
        return (CollectionUtils.isEmpty(list) ? 0 : list.size()) + getFooterCount();
    }

    public void setTopics(final TopicFeed topicFeed) {
        synchronized (lock) {
            // The maps are cleared together with the list so a refresh drops entries from earlier
            // pages.
            userMap.clear();
            postMap.clear();
            topicStandPointMap.clear();
            list.clear();
        }

        addTopics(topicFeed);
    }

    public void addTopics(final TopicFeed topicFeed) {
        synchronized (lock) {
            // putAll replaces the value of any key already present, so on a clash the newest page
            // wins.
            userMap.putAll(topicFeed.getUserMap());
            postMap.putAll(topicFeed.getPostMap());
            topicStandPointMap.putAll(topicFeed.getTopicStandPointMap());
            list.addAll(topicFeed.getTopicList());

            // The cursor and has-more flag are replaced by this feed's values on each call.
            loadMoreHelper.setCursorId(topicFeed.getTopic_uuids().getCursor());
            loadMoreHelper.setHasMore(topicFeed.getTopic_uuids().isHasmore());
        }
    }

    public int getHeaderCount() {
        return 0;
    }

    public int getFooterCount() {
        return 1;
    }
}
