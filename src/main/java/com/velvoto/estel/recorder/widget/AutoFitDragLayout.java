/*
 * A FrameLayout that keeps an aspect ratio from XML attributes and lets one child, chosen by id,
 * be dragged around with a finger. Every touch first goes to a gesture detector, so single taps
 * reach the listener's onTap. Drags only run when a drag view id is set and the gesture starts on
 * that child. Each move shifts the child's translation by the finger delta, clamps it, and reports
 * the new translation and size to DragStateListener.onDrag.
 */
package com.velvoto.estel.recorder.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.velvoto.estel.R;

public class AutoFitDragLayout extends FrameLayout {
    /**
     * Ratio terms read from the AutoFit styleable attributes. Either one being 0 turns aspect
     * fitting off.
     */
    protected int aspectWidth = 0;
    protected int aspectHeight = 0;

    private int dragViewId;
    /**
     * 1 while a drag is captured on dragView, 0 otherwise.
     */
    private int dragState = 0;
    private View dragView;
    private float touchStartX;
    private float touchStartY;
    public DragStateListener dragStateListener;
    private GestureDetectorCompat gestureDetector;

    public AutoFitDragLayout(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public AutoFitDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public AutoFitDragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // The detector exists for every constructor, so onTouchEvent can feed it without a null
        // check.
        gestureDetector = new GestureDetectorCompat(context, new TapListener());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoFit);
            // A value of 0 leaves the layout unconstrained.
            aspectWidth = a.getInteger(R.styleable.AutoFit_aspectWidth, 0);
            aspectHeight = a.getInteger(R.styleable.AutoFit_aspectHeight, 0);
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Otherwise the largest box of the given ratio that fits is used. For aspect 3:4 and
        // 1080x1920 offered, 1080 < 1440, so the result is 1080x1440.
        if (aspectWidth == 0 || aspectHeight == 0) {
            setMeasuredDimension(measureWidth, measureHeight);
        } else {
            if (measureWidth < (measureHeight * aspectWidth) / aspectHeight) {
                setMeasuredDimension(measureWidth, (measureWidth * aspectHeight) / aspectWidth);
            } else {
                setMeasuredDimension((measureHeight * aspectWidth) / aspectHeight, measureHeight);
            }
        }
    }

    public void setDragViewId(int dragViewId) {
        this.dragViewId = dragViewId;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Fed before the drag-id check, so taps are reported even when dragging is disabled.
        gestureDetector.onTouchEvent(ev);
        if (dragViewId == 0) {
            // With no drag view id set, touches are handled as a plain FrameLayout.
            return super.onTouchEvent(ev);
        }
        int action = MotionEventCompat.getActionMasked(ev);
        // Any drag state left over from an unfinished gesture is cleared before the new one starts.
        if (action == MotionEvent.ACTION_DOWN) {
            resetDrag();
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final float x = MotionEventCompat.getX(ev, 0);
                final float y = MotionEventCompat.getY(ev, 0);

                int touchX = (int) x;
                int touchY = (int) y;
                View childView = null;
                int childCount = getChildCount();
                // Goes from the last child to the first, so the child drawn on top wins when
                // children overlap.
                for (int i = childCount - 1; i >= 0; i--) {
                    final View child = getChildAt(i);
                    if (touchX >= child.getLeft() && touchX < child.getRight()
                            && touchY >= child.getTop() && touchY < child.getBottom()) {
                        childView = child;
                        break;
                    }
                }
                // capture view
                if (childView != null && childView.getId() == dragViewId) {
                    dragState = 1;
                    dragView = childView;
                    touchStartX = x;
                    touchStartY = y;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragState == 1) {
                    // Looks up pointer id 0, and skips the move if that pointer is no longer in
                    // the event.
                    final int pointerIndex = MotionEventCompat.findPointerIndex(ev, 0);
                    if (pointerIndex == -1) {
                        break;
                    }

                    final float x = MotionEventCompat.getX(ev, 0);
                    final float y = MotionEventCompat.getY(ev, 0);

                    // 计算移动距离
                    float deltaX = x - touchStartX;
                    float deltaY = y - touchStartY;

                    // 移动view到正确位置
                    float originalXTranslation = dragView.getTranslationX();
                    int width = dragView.getWidth();
                    // Limits translation to the range from (layout width minus view width) up to
                    // 0. A 1440-px-wide child in a 1080-px layout can move from -360 to 0, which
                    // keeps its edges covering the layout.
                    float translationX = originalXTranslation + deltaX > 0 ? 0 : originalXTranslation + deltaX;
                    translationX = translationX < getWidth() - width ? getWidth() - width : translationX;
                    dragView.setTranslationX(translationX);

                    float originalYTranslation = dragView.getTranslationY();
                    int height = dragView.getHeight();
                    float translationY = originalYTranslation + deltaY > 0 ? 0 : originalYTranslation + deltaY;
                    translationY = translationY < getHeight() - height ? getHeight() - height : translationY;
                    dragView.setTranslationY(translationY);

                    // Reports the clamped translation, which may differ from the raw finger delta.
                    if (dragStateListener != null) {
                        dragStateListener.onDrag(translationX, translationY, width, height);
                    }

                    // The start point is moved each event, so the next delta is measured from this
                    // move, not from ACTION_DOWN.
                    touchStartX = x;
                    touchStartY = y;

                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                resetDrag();
                // Returns false after ending the gesture. Every other event handled while a drag
                // view id is set returns true, which keeps the rest of the gesture coming here.
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves dragView and its translation as they are, so the child stays where it was dropped.
     */
    private void resetDrag() {
        dragState = 0;
        touchStartX = 0;
        touchStartY = 0;
    }

    public void setDragStateListener(DragStateListener dragStateListener) {
        this.dragStateListener = dragStateListener;
    }

    public interface DragStateListener {
        void onDrag(float translationX, float translationY, int dragViewWidth, int dragViewHeight);

        void onTap();
    }

    private final class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (dragStateListener != null) {
                dragStateListener.onTap();
            }
            return true;
        }
    }
}
