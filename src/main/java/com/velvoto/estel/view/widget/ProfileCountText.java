/*
 * Shows a count on one line and a caption below it in smaller grey text. The caption can come from
 * a styled attribute or setSubText, and setCount or setSubText rebuilds the whole text each time.
 * Until one of them runs, no text is set by this class.
 */
package com.velvoto.estel.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velvoto.estel.R;

public class ProfileCountText extends TextView {
    /**
     * Starts empty so updateText can run from setCount before any caption is given.
     */
    private String subText = "";
    private int count;

    public ProfileCountText(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public ProfileCountText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public ProfileCountText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProfileCountText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProfileCount);
            // Index 0 is the first attribute of the ProfileCount styleable; a missing or empty
            // value leaves the view unchanged.
            String subText = a.getString(0);
            a.recycle();

            if (!TextUtils.isEmpty(subText)) {
                setSubText(subText);
            }
        }
    }

    public void setCount(int count) {
        this.count = count;
        updateText();
    }


    public void setSubText(String text) {
        this.subText = text;
        updateText();
    }

    /**
     * For example, count 42 and caption "Posts" give "42" on the first line and "Posts" on the
     * second, with only the caption styled.
     */
    private void updateText() {
        SpannableStringBuilder contentBuilder = new SpannableStringBuilder();
        contentBuilder.append(String.valueOf(count))
                .append("\n");

        SpannableString contentString = new SpannableString(subText);
        // The second argument makes 12 a size in dip rather than in pixels.
        AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(12, true);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.grey_400));
        // Both spans cover the whole caption and nothing of the count line.
        contentString.setSpan(absoluteSizeSpan, 0, subText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentString.setSpan(foregroundColorSpan, 0, subText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentBuilder.append(contentString);

        setText(contentBuilder);
    }
}
