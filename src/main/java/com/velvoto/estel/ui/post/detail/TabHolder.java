/*
 * Shows a horizontal list of PK items with floating section titles above it. The first time the
 * adapter reports a full data change, one title TextView is created for each header and tagged
 * with its HeaderItem. After that, every scroll moves or hides each title based on where its item
 * range sits among the visible items. Titles sit at tabSpace from the left until their section
 * scrolls in or out.
 */
package com.velvoto.estel.ui.post.detail;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.adapter.PkListAdapter;
import com.velvoto.estel.decoration.EndSpaceDecoration;
import com.velvoto.estel.model.base.HeaderItem;

public final class TabHolder {
    public final View rootView;
    /**
     * Public so callers can fill the list. Titles are built only from its header list on its first
     * onChanged.
     */
    public final PkListAdapter pkAdapter = new PkListAdapter();

    final FrameLayout tabLayout;
    final LinearLayoutManager layoutManager;
    private final RecyclerView recyclerView;
    /**
     * Left inset for pinned titles, taken from the same decoration that spaces the list items.
     */
    final int tabSpace;

    public TabHolder(final View rootView) {
        this.rootView = rootView;

        tabLayout = (FrameLayout) rootView.findViewById(R.id.tab_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        EndSpaceDecoration spaceDecoration = new EndSpaceDecoration();
        tabSpace = spaceDecoration.getSpace();
        recyclerView.addItemDecoration(spaceDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(pkAdapter);

        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int firstIndex = layoutManager.findFirstVisibleItemPosition();
                int lastIndex = layoutManager.findLastVisibleItemPosition();

                for (int i = 0, len = tabLayout.getChildCount(); i < len; ++i) {
                    View headerLayout = tabLayout.getChildAt(i);
                    HeaderItem headerItem = (HeaderItem) headerLayout.getTag();
                    int headerFirstIndex = headerItem.getFirstPosition();
                    int headerLastIndex = headerItem.getLastPosition();

                    // A header whose item range lies wholly outside the visible range is hidden.
                    if (headerFirstIndex > lastIndex || headerLastIndex < firstIndex) {
                        headerLayout.setVisibility(View.GONE);
                    } else {
                        // The section starts to the right of the first visible item, so its title
                        // follows the left edge of that first item.
                        if (headerFirstIndex > firstIndex) {
                            View itemView = layoutManager.findViewByPosition(headerFirstIndex);
                            headerLayout.setTranslationX(itemView.getLeft());
                            headerLayout.setVisibility(View.VISIBLE);
                        } else if (firstIndex == headerLastIndex) {
                            View itemView = layoutManager.findViewByPosition(firstIndex);
                            int left = itemView.getRight() - headerLayout.getWidth();
                            if (left < tabSpace) {
                                headerLayout.setTranslationX(left);
                            } else {
                                headerLayout.setTranslationX(tabSpace);
                            }
                            headerLayout.setVisibility(View.VISIBLE);
                        } else {
                            // The section covers the left edge, so its title stays pinned at the
                            // inset.
                            headerLayout.setTranslationX(tabSpace);
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);

        pkAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Any existing titles are cleared first so headers are not duplicated.
                tabLayout.removeAllViews();
                for (HeaderItem headerItem : pkAdapter.getHeaderList()) {
                    String title = headerItem.getTitle();
                    Context context = rootView.getContext();
                    TextView titleView = new TextView(context);
                    titleView.setText(title);
                    titleView.setTextColor(context.getResources().getColor(R.color.grey_800));
                    // The int is taken as a size in sp by TextView.setTextSize.
                    titleView.setTextSize(14);
                    titleView.setTag(headerItem);
                    tabLayout.addView(titleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Titles start at the pinned inset, and the scroll listener moves them on the
                    // next scroll.
                    titleView.setTranslationX(tabSpace);
                }
                // The observer unregisters itself, so only the first onChanged builds titles and
                // later data changes leave them as they are.
                pkAdapter.unregisterAdapterDataObserver(this);
            }
        });
    }
}
