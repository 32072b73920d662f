package li.etc.autofitlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout inside a scrolling parent: the parent hands its own measure specs in parentWidth
 * and parentHeight, and the layout takes the largest size of the aspect ratio that fits the
 * parent. A ratio of 0 fills the parent.
 */
public class AutoFitMeasureLayout extends FrameLayout {
    public int parentWidth;
    public int parentHeight;
    private int aspectWidth;
    private int aspectHeight;

    public AutoFitMeasureLayout(Context context) {
        super(context);
    }

    public AutoFitMeasureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitMeasureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until the parent has handed its specs on, the layout measures as a plain FrameLayout.
        if (parentWidth == 0 || parentHeight == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int[] size = AutoFitView.fit(MeasureSpec.getSize(parentWidth), MeasureSpec.getSize(parentHeight), aspectWidth, aspectHeight);
        super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
    }
}
