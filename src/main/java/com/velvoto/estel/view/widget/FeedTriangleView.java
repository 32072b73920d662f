/*
 * Fills a right triangle in the primary black color that covers the lower-right half of the view.
 * The path is rebuilt on each layout from the view's width and height and drawn as-is in onDraw.
 */
package com.velvoto.estel.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.velvoto.estel.R;

public class FeedTriangleView extends View {
    /**
     * Reused across layouts; rewind clears its contours before each rebuild.
     */
    private Path path = new Path();
    private Paint paint = new Paint();

    public FeedTriangleView(Context context) {
        super(context);
        initPaint(context);
    }

    public FeedTriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint(context);
    }

    public FeedTriangleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FeedTriangleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint(context);
    }

    private void initPaint(Context context) {
        paint.setAntiAlias(true);

        paint.setColor(context.getResources().getColor(R.color.primary_black));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        path.rewind();
        // The diagonal runs from bottom-left up to top-right, in the view's own coordinates.
        path.moveTo(0, bottom - top);
        // right - left and bottom - top are the width and height, so the path uses local
        // coordinates and not the parent's.
        path.lineTo(right - left, 0);
        path.lineTo(right - left, bottom - top);
        // Closing back to bottom-left gives a right angle at the bottom-right corner.
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The default paint style is fill, so the triangle is solid.
        canvas.drawPath(path, paint);
    }
}
