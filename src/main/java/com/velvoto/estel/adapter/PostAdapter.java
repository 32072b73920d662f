/*
 * Shows feed posts in two layouts chosen by each post's standpoint, with no footer or paging. It
 * keeps its own public posts list instead of extending the base list class, so callers fill the
 * list directly. This class never calls a notify method itself.
 */
package com.velvoto.estel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.viewholder.standpoint.StandpointHolder;

import java.util.ArrayList;
import java.util.List;

public final class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<FeedItem> posts = new ArrayList<>();

    @Override
    public int getItemViewType(int position) {
        // Standpoint 1 gives type 0, and any other value gives type 1.
        return this.posts.get(position).getPost().getStandpoint() == 1 ? 0 : 1;
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == 0 ? StandpointHolder.createRelativeBlue(parent) : StandpointHolder.createRelativeRed(parent);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                ((StandpointHolder) holder).bind(this.posts.get(position), 100);
                return;
            case 1:
                ((StandpointHolder) holder).bind(this.posts.get(position), 100);
                return;
            default:
                return;
        }
    }

    public int getItemCount() {
        return CollectionUtils.isEmpty(this.posts) ? 0 : this.posts.size();
    }

    public boolean isEmpty() {
        // True when posts is null or empty.
        return getItemCount() <= 0;
    }
}
