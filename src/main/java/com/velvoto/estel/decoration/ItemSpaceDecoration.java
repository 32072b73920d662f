/*
 * Gives items of types 1 and 2 even spacing in a two-column grid and gives type 3 a larger top
 * space. The column is taken from the item's layout position modulo spanCount, and each side's
 * offset is a fraction of innerSpace chosen by that column.
 */
package com.velvoto.estel.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.DimenUtils;

public final class ItemSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount = 2;
    private final int innerSpace = DimenUtils.getDimensionPixelSize(R.dimen.mtrl_space_8);

    private final int gapSpace;
    private final int headerSpace;

    public ItemSpaceDecoration() {
        super();
        gapSpace = DimenUtils.getDimensionPixelSize(App.getContext(), R.dimen.mtrl_space_8);
        headerSpace = DimenUtils.getDimensionPixelSize(App.getContext(), R.dimen.mtrl_space_16);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        int type = holder.getItemViewType();
        switch (type) {
            case 1:
            case 2:
                // The layout position counts every row before this one, including any header rows,
                // so the column follows absolute parity.
                int position = holder.getLayoutPosition();
                int index = position % spanCount;

                outRect.top = innerSpace;
                // If innerSpace were 16, index 0 would get left 8 and right 16, and index 1 would
                // get left 16 and right 8.
                outRect.right = innerSpace - innerSpace * index / spanCount;
                outRect.left = innerSpace * (index + 1) / spanCount;
                break;
            // Type 3 sets only a top offset, of headerSpace.
            case 3:
                outRect.top = headerSpace;
        }
    }
}
