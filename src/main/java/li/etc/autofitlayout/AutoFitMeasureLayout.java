/*
 * Sizes a FrameLayout from measure specs its parent stores in public fields, not from the specs
 * passed to onMeasure. AutoFitView.fit turns the parent size and the ratio into a width and a
 * height, which are then imposed exactly.
 */
package li.etc.autofitlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.velvoto.estel.R;

/**
 * A FrameLayout inside a scrolling parent: the parent hands its own measure specs in parentWidth
 * and parentHeight, and the layout takes the largest size of the aspect ratio that fits the
 * parent. A ratio of 0 fills the parent; the AutoFit attributes give the first one.
 */
public class AutoFitMeasureLayout extends FrameLayout {
    /**
     * These are measure specs, not pixels, and onMeasure extracts the size with
     * MeasureSpec.getSize. Setting them requests no layout, so they apply from the next measure
     * pass.
     */
    public int parentWidth;
    public int parentHeight;
    private int aspectWidth;
    private int aspectHeight;

    public AutoFitMeasureLayout(Context context) {
        super(context);
    }

    public AutoFitMeasureLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitMeasureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoFit);
        aspectWidth = a.getInteger(R.styleable.AutoFit_aspectWidth, 0);
        aspectHeight = a.getInteger(R.styleable.AutoFit_aspectHeight, 0);
        a.recycle();
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        // A new ratio only takes effect in a measure pass, hence requestLayout.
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
        // Both dimensions are EXACTLY, so FrameLayout takes size[0] by size[1] and measures its
        // children within it, whatever the incoming specs allowed.
        super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
    }
}
