/*
 * Adds percentage labels on both sides of the vote bar drawn by VoteProgressBar. Each label is
 * drawn only when the part of the bar on its side is wide enough to hold the text plus padding.
 * The widths come from the parent's viewWidth, offsetX and middleWidth, which change with the
 * percent.
 */
package com.velvoto.estel.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.DimenUtils;

public class FeedVoteProgressBar extends VoteProgressBar {
    private TextPaint redTextPaint;
    private TextPaint blueTextPaint;
    private float textPadding;

    public FeedVoteProgressBar(Context context) {
        super(context);
    }

    public FeedVoteProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedVoteProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected final void init(Context context) {
        super.init(context);

        textPadding = DimenUtils.getDimension(context, R.dimen.mtrl_space_8);

        // 10sp converted to pixels for the current display.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics());

        blueTextPaint = new TextPaint();
        blueTextPaint.setAntiAlias(true);
        blueTextPaint.setColor(context.getResources().getColor(R.color.primary_blue_light));
        blueTextPaint.setTextSize(textSize);

        redTextPaint = new TextPaint();
        redTextPaint.setAntiAlias(true);
        redTextPaint.setColor(context.getResources().getColor(R.color.primary_red_light));
        redTextPaint.setTextSize(textSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw text
        String blueText = String.format(getContext().getString(R.string.percent_format), percent * 100);
        String redText = String.format(getContext().getString(R.string.percent_format), (1 - percent) * 100);

        // The left part is viewWidth + offsetX wide. For example, width 300, middle 20 and percent
        // 0.25 give offsetX = -240, so 60 px are left for the text.
        if (viewWidth + offsetX > blueTextPaint.measureText(blueText) + textPadding) {
            canvas.drawText(
                    blueText,
                    textPadding,
                    (viewHeight / 2) - ((blueTextPaint.descent() + blueTextPaint.ascent()) / 2),
                    blueTextPaint);
        }

        // The right part is what the shift uncovers minus the middle piece; with the numbers above
        // it is 240 - 20 = 220 px.
        float drawWidth = Math.abs(offsetX) - middleWidth;
        float textWidth = redTextPaint.measureText(redText) + textPadding;
        if (drawWidth > textWidth) {
            canvas.drawText(
                    redText,
                    viewWidth - textWidth,
                    (viewHeight / 2) - ((redTextPaint.descent() + redTextPaint.ascent()) / 2),
                    redTextPaint);
        }
    }
}
