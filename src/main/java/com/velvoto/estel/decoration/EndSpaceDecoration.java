/*
 * Adds a fixed gap to the right of every item, whatever its view type, and exposes the gap size
 * through getSpace.
 */
package com.velvoto.estel.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.DimenUtils;

public final class EndSpaceDecoration extends RecyclerView.ItemDecoration {
    private final int space = DimenUtils.getDimensionPixelSize(R.dimen.mtrl_space_12);

    public int getSpace() {
        return space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // super clears the rect first, so only the right edge gets space.
        outRect.right = space;
    }
}
