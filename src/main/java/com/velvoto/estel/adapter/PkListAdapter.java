/*
 * Lists PK feed items, drawing each post in a blue or red standpoint layout chosen by its
 * standpoint value, and separator items in a blank separator layout. Callers fill the public items
 * and headers lists directly. getHeaderList returns headers, but they are not turned into rows
 * here.
 */
package com.velvoto.estel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.model.base.FeedItem;
import com.velvoto.estel.model.base.HeaderItem;
import com.velvoto.estel.viewholder.BlankViewHolder;
import com.velvoto.estel.viewholder.standpoint.StandpointHolder;

import java.util.ArrayList;
import java.util.List;

public final class PkListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids shared by getItemViewType, onCreateViewHolder and onBindViewHolder.
     */
    private static final int FROM_BLUE_STAND = 0;
    private static final int FROM_RED_STAND = 1;
    private static final int FROM_SEPARATOR = 2;

    /**
     * Public and mutable. Rows map one to one onto this list with no header offset, so position n
     * is items.get(n).
     */
    public List<FeedItem> items = new ArrayList<>();
    public List<HeaderItem> headers = new ArrayList<>();

    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        // Separators are checked first, so getPost is never read for them.
        if (item.isSeparator()) {
            return FROM_SEPARATOR;
        } else {
            // Standpoint 1 gives the blue layout. Every other value, e.g. 0 or 2, gives red.
            return item.getPost().getStandpoint() == 1 ? FROM_BLUE_STAND : FROM_RED_STAND;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case FROM_BLUE_STAND:
                holder = StandpointHolder.createRelativeBlue(parent);
                break;
            case FROM_RED_STAND:
                holder = StandpointHolder.createRelativeRed(parent);
                break;
            case FROM_SEPARATOR:
                holder = new BlankViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pk_separator, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Separator rows have nothing to bind. Both standpoint types bind the same way, with -1 as
        // the second argument, and differ only in the layout chosen when the holder was created.
        switch (getItemViewType(position)) {
            case FROM_BLUE_STAND:
                ((StandpointHolder) holder).bind(items.get(position), -1);
                break;
            case FROM_RED_STAND:
                ((StandpointHolder) holder).bind(items.get(position), -1);
                break;
        }
    }


    @Override
    public int getItemCount() {
        // The row count equals the item count, with no header or footer rows added.
        if (CollectionUtils.isEmpty(items)) {
            return 0;
        } else {
            return items.size();
        }
    }

    public boolean isEmpty() {
        return getItemCount() <= 0;
    }

    public List<HeaderItem> getHeaderList() {
        return headers;
    }
}
