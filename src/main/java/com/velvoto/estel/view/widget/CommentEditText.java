/*
 * Edits a comment that can carry one reply target, which is kept as the reply uuid at the very
 * start of the text and drawn as an "＠name" mention instead of the raw uuid. setReply puts the
 * uuid in front of the current comment text, and a text watcher keeps commentText equal to the
 * text without the uuid on every edit. Deleting any part of the mention drops the reply and
 * removes what is left of it. MentionDrawable renders the label and MentionSpan sizes and places
 * it on the line.
 */
package com.velvoto.estel.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velvoto.estel.helper.StringUtils;
import com.velvoto.estel.model.User;

/**
 * EditText that can hold one reply target. The reply uuid is put at the start of the text and
 * drawn as a mention span; commentText keeps the text without it.
 */
public class CommentEditText extends EditText {
    /**
     * Text without the reply uuid; rewritten by the watcher after every edit, including edits made
     * by setText.
     */
    private String commentText;
    /**
     * Non-null only while a reply is active and the whole uuid is still in the text.
     */
    private String replyCommentUuid;
    private User replyUser;
    public CommentEditText(Context context) {
        super(context);
        setupTextWatcher();
    }

    public CommentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTextWatcher();
    }

    public CommentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTextWatcher();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CommentEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupTextWatcher();
    }

    private void setupTextWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // If there is no reply, or the text no longer contains the whole uuid (part of the
                // mention was deleted), the reply is dropped and the full text becomes the
                // comment. What is left of a partly deleted mention is deleted too; that edit runs
                // this watcher again, which sets the comment to the remaining text.
                String total = editable.toString();
                // A span shorter than the uuid cannot keep the full string, so a single backspace
                // inside the mention breaks the contains check and clears the reply.
                if (TextUtils.isEmpty(replyCommentUuid) || !total.contains(replyCommentUuid)) {
                    replyCommentUuid = null;
                    replyUser = null;
                    commentText = total;
                    // Deleting from the editable inside afterTextChanged re-enters this watcher;
                    // on that pass the uuid is null, so this branch runs again with the shortened
                    // text.
                    for (MentionSpan span : editable.getSpans(0, editable.length(), MentionSpan.class)) {
                        editable.delete(editable.getSpanStart(span), editable.getSpanEnd(span));
                    }
                } else {
                    // The comment is the text without the first occurrence of the uuid. For
                    // example, uuid "abc" and text "Hi abcHello" give "Hi Hello".
                    int index = total.indexOf(replyCommentUuid);
                    commentText = total.substring(0, index) + total.substring(index + replyCommentUuid.length());
                }
            }
        });
    }

    public String getCommentText() {
        return commentText;
    }

    public String getReplyCommentUuid() {
        return replyCommentUuid;
    }

    public User getReplyUser() {
        return replyUser;
    }

    public final void clearReply() {
        replyCommentUuid = null;
        replyUser = null;
        // setText fires the watcher with the uuid already null, so commentText becomes the empty
        // string.
        setText("");
    }

    public final void setReply(User replyUser, String replyCommentUuid) {
        // Read before the fields change, so it reflects the comment typed so far.
        boolean hasCommentText = !TextUtils.isEmpty(commentText);
        // Passing the current uuid again does nothing, so the text is not rebuilt and the cursor
        // does not move.
        if (!StringUtils.equalsNullSafe(replyCommentUuid, this.replyCommentUuid)) {
            // The fields must be set before setText below, because the watcher it triggers strips
            // this uuid to recompute commentText, which then equals the old comment again.
            this.replyCommentUuid = replyCommentUuid;
            this.replyUser = replyUser;

            String userName = replyUser.getName();

            // For example, uuid "u1" and comment "nice" give the text "u1nice".
            SpannableString total = new SpannableString(hasCommentText ? this.replyCommentUuid + commentText : this.replyCommentUuid);

            MentionSpan mentionSpan = new MentionSpan(userName, getPaint().linkColor, getPaint(), getLineHeight());
            // The span covers exactly the uuid characters, but its drawn width is that of the
            // mention label.
            total.setSpan(mentionSpan, 0, this.replyCommentUuid.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            setText(total);
            // Puts the cursor at the end, after any kept comment text.
            setSelection(hasCommentText ? this.replyCommentUuid.length() + commentText.length() : this.replyCommentUuid.length());
        }
    }

    /**
     * Draws the mention label as a single line of text in a copy of the editor's paint with the
     * link color.
     */
    private static final class MentionDrawable extends Drawable {
        private final TextPaint paint;
        private final String text;
        private final Paint.FontMetricsInt fontMetrics;

        public MentionDrawable(String userName, int textColor, TextPaint paint) {
            text = "＠" + userName + " ";
            this.paint = new TextPaint(paint);
            this.paint.setColor(textColor);
            fontMetrics = this.paint.getFontMetricsInt();
            // Bounds are fixed here because MentionSpan reads getBounds for its width and vertical
            // placement.
            setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
        }

        @Override
        public final void draw(Canvas canvas) {
            // Using the ascent height as the baseline y places the tops of the glyphs at the top
            // of the bounds.
            canvas.drawText(text, 0, getIntrinsicHeight(), paint);
        }

        @Override
        public final void setAlpha(int alpha) {
        }

        @Override
        public final void setColorFilter(ColorFilter cf) {
        }

        @Override
        public final int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public final int getIntrinsicHeight() {
            // Ascent is negative in font metrics, so its absolute value is the height above the
            // baseline.
            return Math.abs(fontMetrics.ascent);
        }

        @Override
        public final int getIntrinsicWidth() {
            return (int) paint.measureText(text);
        }
    }

    /**
     * Replaces the uuid characters with the mention drawable and keeps the line's font metrics
     * unchanged.
     */
    private static final class MentionSpan extends DynamicDrawableSpan {
        private final MentionDrawable drawable;
        private final Paint.FontMetricsInt fontMetrics;
        private final int heightDiff;

        public MentionSpan(String userName, int textColor, TextPaint paint, int maxHeight) {
            fontMetrics = paint.getFontMetricsInt();
            drawable = new MentionDrawable(userName, textColor, paint);
            // Gap between the font height and the view's line height. For example, ascent -30,
            // descent 8 and line height 45 give |38 - 45| = 7.
            heightDiff = Math.abs(fontMetrics.descent - fontMetrics.ascent - maxHeight);
        }

        @Override
        public final Drawable getDrawable() {
            return drawable;
        }

        @Override
        public final void draw(Canvas canvas, CharSequence text, int start, int end,
                               float x, int top, int y, int bottom, Paint paint) {
            Drawable b = getDrawable();
            canvas.save();

            // With those numbers the drawable is 30 tall, so on a line whose bottom is 100 this
            // gives 100 - 30 - 8 = 62, and the next step lowers it to 55.
            int transY = bottom - b.getBounds().bottom - fontMetrics.descent;
            transY = heightDiff > 0 ? transY - heightDiff : transY;

            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }

        @Override
        public final int getSize(Paint paint, CharSequence text, int start, int end,
                                 Paint.FontMetricsInt fm) {
            Drawable d = getDrawable();
            Rect rect = d.getBounds();

            // Copying the stored metrics keeps the line height as it would be for ordinary text,
            // instead of the drawable's height.
            if (fm != null) {
                if (fontMetrics == null) {
                    fm.ascent = -rect.bottom;
                    fm.descent = 0;

                    fm.top = fm.ascent;
                    fm.bottom = 0;
                } else {
                    fm.ascent = fontMetrics.ascent;
                    fm.descent = fontMetrics.descent;

                    fm.top = fontMetrics.top;
                    fm.bottom = fontMetrics.bottom;
                }
            }

            // The span's advance is the measured width of the mention label.
            return rect.right;
        }
    }
}
