/*
 * Shows the empty-video placeholder in one of two color schemes chosen by a styled attribute. The
 * layout is inflated into this frame and then its message, divider and add-video label are tinted
 * with the scheme's colors. Scheme 0 uses the blue resources and any other value uses the red
 * ones.
 */
package com.velvoto.estel.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.AppUtils;

public class FeedEmptyVideoView extends FrameLayout {
    /**
     * Read only during construction, so assigning it afterwards does not restyle the inflated
     * views.
     */
    public int colorScheme = 0;

    public FeedEmptyVideoView(Context context) {
        super(context);
        initView(context, null);
    }

    public FeedEmptyVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FeedEmptyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FeedEmptyVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeedEmptyVideoView);
            // Index 0 is the first attribute of the FeedEmptyVideoView styleable; a missing
            // attribute keeps scheme 0.
            colorScheme = a.getInteger(0, 0);
            a.recycle();
        }

        // With this frame as root the inflated layout is attached here, and the child views are
        // then looked up under it.
        View include = inflate(context, R.layout.include_feed_empty_video, this);
        TextView feedEmptyVideo = (TextView) include.findViewById(R.id.feed_empty_video);

        TextView feedAddVideo = (TextView) include.findViewById(R.id.feed_add_video);
        View dividerView = include.findViewById(R.id.divider_view);

        int primaryColor;
        // Any value other than 0 falls into the red branch.
        if (colorScheme == 0) {
            feedEmptyVideo.setText(R.string.empty_video_blue);
            dividerView.setBackgroundColor(context.getResources().getColor(R.color.primary_blue_fade_50));
            primaryColor = context.getResources().getColor(R.color.primary_blue);
        } else {
            feedEmptyVideo.setText(R.string.empty_video_red);
            dividerView.setBackgroundColor(context.getResources().getColor(R.color.primary_red_fade_50));
            primaryColor = context.getResources().getColor(R.color.primary_red);
        }

        feedEmptyVideo.setTextColor(primaryColor);
        feedAddVideo.setTextColor(primaryColor);

        // The add icon is tinted with the same primary color as the texts beside it.
        Drawable drawableLeft = AppUtils.tintDrawable(context, R.drawable.ic_add_white_18dp, primaryColor);
        feedAddVideo.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
        feedAddVideo.setGravity(Gravity.CENTER);
    }
}
