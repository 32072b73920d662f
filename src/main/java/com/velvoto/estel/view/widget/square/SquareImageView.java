/*
 * An ImageView whose height is measured from its width, making it square when the width is exact.
 */
package com.velvoto.estel.view.widget.square;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 正方形的{@link ImageView}
 */
public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing the width spec as both arguments ignores the layout's height spec. For example, an
     * EXACTLY 300px width measures as 300 by 300.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // force height its as width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
