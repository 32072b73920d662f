/*
 * Shows a mixed discovery feed of posts and banners followed by a loading footer. getItemViewType
 * maps each position to one of four layouts, onCreateViewHolder builds the matching holder, and
 * onBindViewHolder fills it from the same list position. setDiscoveries clears the list and then
 * appends through addDiscoveries, which also stores the paging cursor and has-more flag that the
 * footer reads. The footer row is counted even when the list is empty.
 */
package com.velvoto.estel.adapter;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.model.Banner;
import com.velvoto.estel.model.DiscoveryResponse;
import com.velvoto.estel.model.base.DiscoveryItem;
import com.velvoto.estel.adapter2.PagingState;
import com.velvoto.estel.viewholder.HotPostViewHolder;
import com.velvoto.estel.viewholder.LoadingViewHolder;
import com.velvoto.estel.viewholder.OperationViewHolder;
import com.velvoto.estel.viewholder.OperationClickListener;

public final class DiscoveryAdapter extends BaseListAdapter<DiscoveryItem, RecyclerView.ViewHolder> {
    private final PagingState loadMoreHelper = new PagingState();

    @Override
    public int getItemViewType(final int position) {
        // Item type 0 is a post and is split by its standpoint: 1 gives view type 0, any other
        // value gives 1. Item type 1 is a banner and gives 2. Any other item type, and every
        // position past the list, falls through to 3, the footer.
        if (position < list.size()) {
            DiscoveryItem discoveryItem = list.get(position);
            switch (discoveryItem.getType()) {
                case 0:
                    // getPostExtend and getPost are used without null checks for post items.
                    if (discoveryItem.getPostExtend().getPost().getStandpoint() == 1) {
                        return 0;
                    } else {
                        return 1;
                    }
                case 1:
                    return 2;
            }
        }

        return 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            // Types 0 and 1 both use HotPostViewHolder but are built by different factory methods.
            case 0: {
                holder = HotPostViewHolder.createBlue(parent);
                break;
            }
            case 1: {
                holder = HotPostViewHolder.createRed(parent);
                break;
            }
            case 2: {
                holder = OperationViewHolder.create(parent);
                break;
            }
            case 3: {
                holder = LoadingViewHolder.create(parent, 0);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            // Cases 0 and 1 bind the same way; they differ only in the holder that
            // onCreateViewHolder made.
            case 0: {
                HotPostViewHolder hotPostViewHolder = (HotPostViewHolder) holder;
                DiscoveryItem discoveryItem = list.get(position);
                hotPostViewHolder.bind(discoveryItem.getPostExtend());
                break;
            }
            case 1: {
                HotPostViewHolder hotPostViewHolder = (HotPostViewHolder) holder;
                DiscoveryItem discoveryItem = list.get(position);
                hotPostViewHolder.bind(discoveryItem.getPostExtend());
                break;
            }
            case 2: {
                OperationViewHolder operationViewHolder = (OperationViewHolder) holder;
                Banner banner = list.get(position).getOpItem();
                int img_height = banner.getImg_height();
                int img_width = banner.getImg_width();
                // Width over height sets the view's ratio so the image keeps the banner's shape:
                // 750 by 300 gives 2.5. The cast forces float division; integer division would
                // give 2.
                operationViewHolder.imageView.setAspectRatio((float) img_width / img_height);

                String img_url = banner.getImg_url();
                // An empty or null URL skips setImageURI, so a recycled view keeps the image it
                // showed before.
                if (!TextUtils.isEmpty(img_url)) {
                    operationViewHolder.imageView.setImageURI(Uri.parse(img_url));
                }
                operationViewHolder.imageView.setOnClickListener(new OperationClickListener(operationViewHolder, banner));
                break;
            }
            case 3: {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                // The footer shows its loading state only while the last response reported more
                // items.
                loadingViewHolder.setLoading(loadMoreHelper.isHasMore());
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // The footer is always counted: an empty list gives 1 row, which is the footer at position
        // 0, and 4 items give 5.
        return (CollectionUtils.isEmpty(list) ? 0 : list.size()) + getFooterCount();
    }

    public PagingState getLoadMoreImpl() {
        return loadMoreHelper;
    }

    public int getHeaderCount() {
        return 0;
    }

    public int getFooterCount() {
        return 1;
    }

    /**
     * The clear runs under the lock, and the append runs in a second locked step inside
     * addDiscoveries.
     */
    public void setDiscoveries(final DiscoveryResponse discoveryResponse) {
        synchronized (lock) {
            list.clear();
        }

        addDiscoveries(discoveryResponse);
    }

    public void addDiscoveries(final DiscoveryResponse discoveryResponse) {
        synchronized (lock) {
            // discoveryResponse and its getRecommend_item_uuids result are used without null
            // checks; each call replaces the cursor and flag with this response's values.
            list.addAll(discoveryResponse.getDiscoveryList());

            loadMoreHelper.setCursorId(discoveryResponse.getRecommend_item_uuids().getCursor());
            loadMoreHelper.setHasMore(discoveryResponse.getRecommend_item_uuids().isHasmore());
        }
    }
}
