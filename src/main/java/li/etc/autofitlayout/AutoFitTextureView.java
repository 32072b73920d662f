/*
 * Measures a TextureView to the size AutoFitView.fit derives from the given space and the ratio
 * set through setAspectRatio.
 */
package li.etc.autofitlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the aspect ratio set by setAspectRatio (for example the video's size),
 * fitted inside the size it is given. A ratio of 0 leaves it unconstrained.
 */
public class AutoFitTextureView extends TextureView {
    private int aspectWidth;
    private int aspectHeight;

    public AutoFitTextureView(Context context) {
        super(context);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super measure runs first, but setMeasuredDimension below overrides its result, so
        // the fitted size always wins.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the sizes of the specs are used; their modes are ignored.
        int[] size = AutoFitView.fit(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), aspectWidth, aspectHeight);
        setMeasuredDimension(size[0], size[1]);
    }
}
