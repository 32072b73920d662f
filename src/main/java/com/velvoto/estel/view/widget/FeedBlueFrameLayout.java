/*
 * Skews the frame layout into a trapezoid by mapping its four corners through a perspective
 * Matrix, applied as a zero-duration Animation that stays in effect afterwards. On each size
 * change, onSizeChanged builds the source corners from the view bounds and the target corners from
 * computeCorners, fills the shared matrix with setPolyToPoly, and attaches the animation.
 * onAttachedToWindow attaches the animation again. Subclasses change the shape by overriding
 * computeCorners.
 */
package com.velvoto.estel.view.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.DimenUtils;

public class FeedBlueFrameLayout extends FrameLayout {
    protected int perspectiveOffset;

    private float[] srcPoints, dstPoints;
    private Matrix matrix = new Matrix();

    private MatrixAnimation animation;

    public FeedBlueFrameLayout(Context context) {
        super(context);
        loadPerspective(context);
    }

    public FeedBlueFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadPerspective(context);
    }

    public FeedBlueFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadPerspective(context);
    }

    private void loadPerspective(Context context) {
        // Pixel size read once at construction; computeCorners uses it as the vertical inset of
        // the skewed edge.
        perspectiveOffset = DimenUtils.getDimensionPixelSize(context, R.dimen.feed_perspective);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        srcPoints = new float[]{
                0.0f, 0.0f,
                w, 0.0f,
                w, h,
                0.0f, h};
        dstPoints = computeCorners(w, h);
        // 8 floats >> 1 gives 4 point pairs, the most setPolyToPoly accepts, which yields a full
        // perspective mapping rather than an affine one.
        matrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, srcPoints.length >> 1);
        updateAnimation();
    }

    /**
     * Returns x,y pairs in the same corner order as srcPoints: top-left, top-right, bottom-right,
     * bottom-left. With w=100, h=50 and offset 10, the right edge runs from y=10 to y=40, so the
     * right side is 20px shorter than the left.
     */
    protected float[] computeCorners(int w, int h) {
        return new float[]{
                0.0f, 0.0f,
                w, perspectiveOffset,
                w, h - perspectiveOffset,
                0.0f, h
        };
    }

    private void updateAnimation() {
        // Both arrays stay null until the first onSizeChanged, and onAttachedToWindow can run
        // before that, so nothing is attached then.
        if (srcPoints != null && dstPoints != null) {
            if (animation == null) {
                animation = new MatrixAnimation(matrix);
                // Zero duration with fill-after keeps the final transformation applied once the
                // animation ends, so the skew stays static.
                animation.setDuration(0);
                animation.setFillAfter(true);
            }
            setAnimation(animation);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    private final class MatrixAnimation extends Animation {
        private Matrix mMatrix;

        public MatrixAnimation(Matrix matrix) {
            mMatrix = matrix;
        }

        @Override
        protected final void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // mMatrix is the same object as the layout's matrix, so each later setPolyToPoly in
            // onSizeChanged changes what this animation applies.
            t.getMatrix().set(mMatrix);
        }
    }
}
