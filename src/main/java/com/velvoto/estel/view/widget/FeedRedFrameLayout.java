/*
 * Mirrors the parent's skew by insetting the left edge instead of the right.
 */
package com.velvoto.estel.view.widget;

import android.content.Context;
import android.util.AttributeSet;

public class FeedRedFrameLayout extends FeedBlueFrameLayout {
    public FeedRedFrameLayout(Context context) {
        super(context);
    }

    public FeedRedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedRedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With w=100, h=50 and offset 10, the left edge spans y=10 to y=40 and the right keeps full
     * height; final stops further overrides.
     */
    @Override
    protected final float[] computeCorners(int w, int h) {
        return new float[]{
                0.0f, perspectiveOffset,
                w, 0.0f,
                w, h,
                0.0f, h - perspectiveOffset
        };
    }
}
