/*
 * Scrolls post content vertically, but stops scrolling and pins itself to the top while the
 * orientation is landscape. Orientation changes toggle a flag that makes the touch handlers ignore
 * gestures, and each layout in that state resets the scroll position. A listener can observe
 * measure specs before the normal measure runs.
 */
package com.velvoto.estel.view.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PostScrollView extends NestedScrollView {

    /**
     * Set by onConfigurationChanged; true until a landscape configuration arrives.
     */
    private boolean scrollingEnabled = true;
    private PostScrollView.OnMeasureListener measureListener;

    public PostScrollView(Context context) {
        super(context);

    }

    public PostScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When disabled the short-circuit skips super entirely, so the gesture is neither
        // intercepted nor consumed and passes to other views.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollingEnabled && super.onTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (measureListener != null) {
            // Called with the same specs before super measures, so the listener can change state
            // that this measure pass then uses.
            measureListener.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMeasureListener(PostScrollView.OnMeasureListener measureListener) {
        this.measureListener = measureListener;
    }

    public interface OnMeasureListener {
        void onMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (!scrollingEnabled) {
            // Scrolls at once and again on the next message-loop pass, so an offset set after this
            // layout is undone; with no handler, as when detached, only the immediate scroll
            // happens.
            scrollTo(0, 0);
            Handler handler = getHandler();
            if (handler != null) {
                handler.post(scrollToTopTask);
            }
        }
    }

    /**
     * One shared Runnable is posted each time instead of a new object per layout.
     */
    private Runnable scrollToTopTask = new Runnable() {
        @Override
        public void run() {
            scrollTo(0, 0);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                scrollingEnabled = false;
                setSmoothScrollingEnabled(false);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                scrollingEnabled = true;
                setSmoothScrollingEnabled(true);
                break;
            // Other orientation values leave the current scrolling state as it is.
            default:
                break;
        }
    }
}
