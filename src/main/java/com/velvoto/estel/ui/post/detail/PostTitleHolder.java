/*
 * Sets up a title row whose RecyclerView scrolls horizontally, is fed by a public PostAdapter and
 * is spaced by EndSpaceDecoration, and hides the whole row as soon as it is built.
 */
package com.velvoto.estel.ui.post.detail;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.adapter.PostAdapter;
import com.velvoto.estel.decoration.EndSpaceDecoration;

public final class PostTitleHolder {
    public final View itemView;
    public final TextView titleView;
    /**
     * Created with the holder and attached once; since the RecyclerView is private, callers supply
     * list data only through this adapter.
     */
    public final PostAdapter adapter = new PostAdapter();
    private final RecyclerView recyclerView;

    public PostTitleHolder(View holder) {
        itemView = holder;
        titleView = (TextView) holder.findViewById(R.id.title_view);
        recyclerView = (RecyclerView) holder.findViewById(R.id.recycler_view);

        recyclerView.addItemDecoration(new EndSpaceDecoration());
        LinearLayoutManager layoutManager = new LinearLayoutManager(holder.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // GONE takes no layout space, so the row stays hidden until a caller makes itemView
        // visible.
        itemView.setVisibility(View.GONE);
    }
}
