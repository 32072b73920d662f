/*
 * Measures a view to the largest box of a given width-to-height ratio that fits inside the size
 * its parent offers. setAspectRatio stores the ratio and asks for a new layout. onMeasure then
 * lets View measure as usual and replaces the result with what fit returns. The two ratio fields
 * are the only state shared between these steps.
 */
package li.etc.autofitlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A View that keeps the aspect ratio set by setAspectRatio, fitted inside the size it is given.
 * A ratio of 0 leaves it unconstrained.
 */
public class AutoFitView extends View {
    /**
     * Both stay 0 until setAspectRatio is called, so a new view measures with no ratio.
     */
    private int aspectWidth;
    private int aspectHeight;

    public AutoFitView(Context context) {
        super(context);
    }

    public AutoFitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View's own measuring still runs, but its measured size is overwritten just below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int[] size = fit(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec), aspectWidth, aspectHeight);
        setMeasuredDimension(size[0], size[1]);
    }

    /**
     * The largest width x height of the ratio aspectWidth:aspectHeight inside width x height; a
     * ratio of 0 keeps width x height.
     */
    static int[] fit(int width, int height, int aspectWidth, int aspectHeight) {
        if (aspectWidth == 0 || aspectHeight == 0) {
            return new int[]{width, height};
        }
        // Compares the offered width with the width the full height would need. Example: 1000x1000
        // at 16:9 needs 1000*16/9 = 1777 wide, which is more than 1000. The width therefore
        // limits, and the height becomes 1000*9/16 = 562, since integer division rounds down.
        if (width < height * aspectWidth / aspectHeight) {
            return new int[]{width, width * aspectHeight / aspectWidth};
        }
        // Otherwise the height limits. Example: 1920x1080 at 4:3 gives 1080*4/3 = 1440 wide, so
        // the result is 1440 x 1080.
        return new int[]{height * aspectWidth / aspectHeight, height};
    }
}
