/*
 * Spaces view types 1 and 2, the numbers TopicDetailAdapter uses for blue and red posts, with a
 * margin on the left, right and bottom. It then draws a vertical line beside each type 1 item so
 * that a two-column layout gets a centre divider. Other view types get neither an offset nor a
 * line.
 */
package com.velvoto.estel.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velvoto.estel.App;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.DimenUtils;

public final class DividerDecoration extends RecyclerView.ItemDecoration {
    /**
     * The same margin serves as the item offset and as the distance that places and lengthens the
     * divider.
     */
    private final int margin = DimenUtils.getDimensionPixelSize(R.dimen.mtrl_space_8);
    private final Paint dividerPaint = new Paint();

    public DividerDecoration() {
        super();
        // The stroke width comes from DimenUtils and the colour from a light gray resource; both
        // are set once per decoration.
        dividerPaint.setStrokeWidth(DimenUtils.getDividerWidth());
        dividerPaint.setColor(App.getContext().getResources().getColor(R.color.divider_gray_light));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        int type = holder.getItemViewType();
        switch (type) {
            case 1:
            case 2:
                // The top offset stays at zero, since super clears the rect.
                outRect.left = margin;
                outRect.right = margin;
                outRect.bottom = margin;
                break;
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        final int childCount = parent.getChildCount();

        if (childCount != 0) {
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                int type = parent.getChildViewHolder(child).getItemViewType();

                switch (type) {
                    case 1:
                        //只在左栏的item画分割线
                        int top = child.getTop();
                        // The line extends down by the margin so that it also covers the bottom
                        // offset gap below the item.
                        int bottom = child.getBottom() + margin;
                        // Placing the line one margin past the item's right edge puts it in that
                        // item's right offset; for example, with right 500 and margin 16 the line
                        // is drawn at x = 516.
                        int x = child.getRight() + margin;

                        c.drawLine(x, top, x, bottom, dividerPaint);
                        break;
                }
            }
        }
    }
}
