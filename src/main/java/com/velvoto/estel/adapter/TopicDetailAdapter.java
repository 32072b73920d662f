/*
 * Lays out a topic page as one header row, then blue and red posts interleaved in pairs, then a
 * load-more footer. Positions are mapped by arithmetic: after the header, even offsets show blue
 * posts and odd offsets show red posts, each at index offset / 2. The longer of the two lists sets
 * the body length, so the shorter side's extra slots are bound with null. appendPosts adds a page
 * under the shared lock and stores its cursor and has-more flag in PagingState, which the footer
 * reads when bound. setTopicBean supplies the header data; with no topic the header shows empty
 * texts, a zero count and an even 50/50 split.
 */
package com.velvoto.estel.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.model.Topic;
import com.velvoto.estel.model.TopicPostPage;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.viewholder.LoadingViewHolder;
import com.velvoto.estel.viewholder.standpoint.StandpointHolder;
import com.velvoto.estel.viewholder.standpoint.TopicHeaderHolder;
import com.velvoto.estel.viewholder.standpoint.TopicBlueVoteListener;
import com.velvoto.estel.viewholder.standpoint.TopicRedVoteListener;

import java.util.ArrayList;
import java.util.List;

public final class TopicDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Topic topic;

    /**
     * Monitor that appendPosts and getItemCount synchronize on; it is public, as are both post
     * lists.
     */
    public final Object lock = new Object();
    /**
     * Blue posts fill the even body slots and red posts the odd ones; in this class the lists only
     * grow, through appendPosts.
     */
    public final List<FeedItem> bluePosts = new ArrayList<>();
    public final List<FeedItem> redPosts = new ArrayList<>();
    /**
     * Holds the cursor and has-more flag of the most recently appended page.
     */
    private final PagingState loadMoreHelper = new PagingState();

    public PagingState getLoadMoreImpl() {
        return loadMoreHelper;
    }

    /**
     * Fixed at one row; the position arithmetic in getItemViewType and onBindViewHolder subtracts
     * this count.
     */
    public int getHeaderCount() {
        return 1;
    }

    /**
     * One footer row, which is always counted, even when both lists are empty.
     */
    public int getFooterCount() {
        return 1;
    }

    // 0: header, 1: blue post (even slot), 2: red post (odd slot), 4: load-more footer
    @Override
    public int getItemViewType(int position) {
        int type;
        if (position < getHeaderCount()) {
            type = 0;
        } else {
            // Each pair of body rows holds one blue and one red slot; for example, 3 blue and 1
            // red posts give count 6.
            int count = Math.max(bluePosts.size(), redPosts.size()) * 2;
            int currPosition = position - getHeaderCount();
            // Continuing the example, positions 1 to 6 are body rows and position 7 is the footer.
            if (position < count + getHeaderCount()) {
                // Position 1 is offset 0, giving blue; position 2 is offset 1, giving red.
                type = currPosition % 2 == 0 ? 1 : 2;
            } else {
                type = 4;
            }
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder result = null;

        switch (viewType) {
            case 0:
                result = TopicHeaderHolder.create(parent);
                break;
            case 1:
                result = StandpointHolder.createBlue(parent);
                break;
            case 2:
                result = StandpointHolder.createRed(parent);
                break;
            case 4:
                result = LoadingViewHolder.create(parent, 0);
                break;
        }

        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                TopicHeaderHolder headerHolder = (TopicHeaderHolder) holder;
                // These defaults are what the header shows when no topic has been set.
                Topic topicBean = topic;
                String title = "";
                String description = "";
                int postCount = 0;
                String blueText = "";
                String redText = "";
                float rate = 0.5F;
                if (topicBean != null) {
                    title = topicBean.getTitle();
                    description = topicBean.getDescription();
                    blueText = topicBean.getText_1();
                    redText = topicBean.getText_2();
                    postCount = topicBean.getPost_count();
                    rate = topicBean.getRate();
                }
                // rate is the blue share as a fraction; for example, rate 0.6 gives 60 for blue
                // and 40 for red.
                float bluePercent = rate * 100.0F;
                float redPercent = 100.0F - bluePercent;
                // an even rate keeps the plain background, otherwise tint with the leading side
                headerHolder.rootView.setBackgroundDrawable(rate == 0.5F ? null
                        : App.getContext().getResources()
                        .getDrawable(rate > 0.5F ? R.drawable.bg_topic_blue : R.drawable.bg_topic_red));
                headerHolder.titleView.setText(title);
                // TextUtils.isEmpty is true for both null and "", so a missing description hides
                // the view instead of showing blank space.
                if (!TextUtils.isEmpty(description)) {
                    headerHolder.descriptionView.setText(description);
                    headerHolder.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    headerHolder.descriptionView.setVisibility(View.GONE);
                }
                headerHolder.blueTextView.setText(blueText);
                headerHolder.redTextView.setText(redText);
                headerHolder.joinCountView.setText(String.format(
                        App.getContext().getString(R.string.topic_join_count_format), postCount));
                headerHolder.bluePercentView.setText(String.format(
                        App.getContext().getString(R.string.percent_format), bluePercent));
                headerHolder.redPercentView.setText(String.format(
                        App.getContext().getString(R.string.percent_format), redPercent));
                // The progress bar takes the raw fraction, not the percentage.
                headerHolder.progressBar.setPercent(rate);
                // Both listeners receive the holder and topicBean, which is null if setTopicBean
                // was never called.
                headerHolder.blueButton.setOnClickListener(new TopicBlueVoteListener(headerHolder, topicBean));
                headerHolder.redButton.setOnClickListener(new TopicRedVoteListener(headerHolder, topicBean));
                break;
            case 1:
                // For example, position 5 is offset 4, giving index 2; red position 6 is offset 5,
                // which also gives index 2.
                int blueIndex = (position - getHeaderCount()) / 2;
                FeedItem blue = null;
                // Past the end of the shorter list the slot is bound with null.
                if (blueIndex < bluePosts.size()) {
                    blue = bluePosts.get(blueIndex);
                }
                ((StandpointHolder) holder).bind(blue, -1);
                break;
            case 2:
                int redIndex = (position - getHeaderCount()) / 2;
                FeedItem red = null;
                if (redIndex < redPosts.size()) {
                    red = redPosts.get(redIndex);
                }
                ((StandpointHolder) holder).bind(red, -1);
                break;
            case 4:
                ((LoadingViewHolder) holder).setLoading(loadMoreHelper.isHasMore());
                break;
        }
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            int item = Math.max(bluePosts.size(), redPosts.size()) * 2;
            return item + getHeaderCount() + getFooterCount();
        }
    }

    /**
     * Adds both sides of the page and replaces the stored cursor and flag. It calls no notify
     * method itself, so the RecyclerView shows the new rows only after the caller notifies it.
     */
    public void appendPosts(TopicPostPage postPage) {
        synchronized (lock) {
            bluePosts.addAll(postPage.getBluePosts());
            redPosts.addAll(postPage.getRedPosts());

            loadMoreHelper.setCursorId(postPage.getCursor());
            loadMoreHelper.setHasMore(postPage.isHasmore());
        }
    }

    /**
     * Only stores the reference; the header updates the next time position 0 is bound.
     */
    public void setTopicBean(Topic topicBean) {
        this.topic = topicBean;
    }
}
