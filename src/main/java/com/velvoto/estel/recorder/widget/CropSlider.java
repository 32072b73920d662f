/*
 * Draws a video trim bar with a draggable thumb on each side, a top and bottom border between
 * them, dark masks outside the range, and an optional white playback marker. The track between the
 * two thumb widths always stands for 90 seconds, so pixelsPerMs links pixel positions to times.
 * Thumb drags keep at least 6 seconds between the thumbs and report times through SliderCallback.
 * setVideoMillisTime limits how far the right thumb can go. The playback setters move the marker
 * from the left thumb and report onPlayRangeChanged when it reaches the right thumb.
 */
package com.velvoto.estel.recorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvoto.estel.R;

public class CropSlider extends View {
    Paint thumbPaint;
    Paint thumbLinePaint;
    Paint linePaint;
    private Paint maskPaint;
    private Paint playPaint;

    private float viewWidth;
    private float viewHeight;
    private float pixelsPerMs;
    private int lineHeight;
    private int progressLineWidth;
    private int thumbWidth;
    private int thumbLineWidth;
    private int thumbLineHeight;
    private int thumbLineSpace;
    private long videoDuration;
    /**
     * Milliseconds added to both reported times, converted from pixels in setScrollOffset.
     */
    private long scrollOffset;


    private RectF leftThumbRect = new RectF();
    private RectF rightThumbRect = new RectF();
    private RectF leftMaskRect = new RectF();
    private RectF rightMaskRect = new RectF();
    private RectF progressRect = new RectF();

    /**
     * 0 means no thumb is held, 1 the left thumb and 2 the right thumb.
     */
    private int touchedThumb = 0;

    /**
     * -1 marks a position that has not been set yet. onSizeChanged replaces it with a default on
     * the first layout. leftThumbX is the left thumb's right edge, and rightThumbX is the right
     * thumb's left edge.
     */
    private float leftThumbX = -1;
    private float rightThumbX = -1;


    private boolean playing;
    /**
     * Playback clock values in the caller's time units: when play started, when it last paused,
     * and the total paused time subtracted from progress.
     */
    private long playStartTime;
    private long pauseTime;
    private long pausedDuration;
    private SliderCallback sliderCallback;

    public CropSlider(Context context) {
        super(context);
        initPaints(context);
    }

    public CropSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public CropSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    private void initPaints(Context context) {
        lineHeight = context.getResources().getDimensionPixelSize(R.dimen.crop_line_height);
        thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.crop_thumb_width);
        thumbLineWidth = context.getResources().getDimensionPixelSize(R.dimen.crop_thumb_line_width);
        thumbLineHeight = context.getResources().getDimensionPixelSize(R.dimen.crop_thumb_line_height);
        thumbLineSpace = context.getResources().getDimensionPixelSize(R.dimen.crop_thumb_line_space);
        progressLineWidth = context.getResources().getDimensionPixelSize(R.dimen.crop_progress_line_width);

        thumbPaint = new Paint();
        thumbPaint.setAntiAlias(true);
        thumbPaint.setColor(context.getResources().getColor(R.color.primary_red));
        thumbLinePaint = new Paint();
        thumbLinePaint.setAntiAlias(true);
        thumbLinePaint.setColor(context.getResources().getColor(R.color.primary_red_dark));
        thumbLinePaint.setStrokeWidth(thumbLineWidth);
        thumbLinePaint.setStrokeCap(Paint.Cap.ROUND);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(context.getResources().getColor(R.color.primary_red));
        linePaint.setStrokeWidth(lineHeight);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setColor(context.getResources().getColor(R.color.fade_black_80));

        playPaint = new Paint();
        playPaint.setAntiAlias(true);
        playPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // For viewWidth 1080 and thumbWidth 40, the 1000-px track gives about 0.0111 px per ms, so
        // 6 s is about 67 px.
        pixelsPerMs = (viewWidth - thumbWidth * 2) / 90000f;
        // Only the first layout sets default positions. Later size changes keep the thumbs' pixel
        // positions and recompute the rects.
        if (leftThumbX == -1) {
            leftThumbX = thumbWidth;
        }
        if (rightThumbX == -1) {
            rightThumbX = getRightThumbRightMax();
        }
        updateRects();
        if (sliderCallback != null && videoDuration > 0) {
            sliderCallback.onRangeChanged(getStartMillisTime(), getEndMillisTime());
        }
    }

    public void setVideoMillisTime(long duration) {
        videoDuration = duration;
        // pixelsPerMs stays 0 until the first onSizeChanged, so before layout only the duration is
        // stored and onSizeChanged reports the range later.
        if (pixelsPerMs != 0) {
            leftThumbX = thumbWidth; // 重置到最短
            rightThumbX = getRightThumbRightMax();
            updateRects();
            invalidate();
            if (sliderCallback != null && videoDuration > 0) {
                sliderCallback.onRangeChanged(getStartMillisTime(), getEndMillisTime());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //progress line
        if (playing) {
            // The marker is drawn first, so the lines, thumbs and masks are painted over it.
            canvas.drawRect(progressRect, playPaint);
        }

        // lines
        float[] lines = {
                leftThumbRect.right, leftThumbRect.top + lineHeight / 2.0f,
                rightThumbRect.left, rightThumbRect.top + lineHeight / 2.0f,
                leftThumbRect.right, leftThumbRect.bottom - lineHeight / 2.0f,
                rightThumbRect.left, rightThumbRect.bottom - lineHeight / 2.0f,
        };
        canvas.drawLines(lines, linePaint);

        // thumbs
        canvas.drawRect(leftThumbRect, thumbPaint);
        canvas.drawRect(rightThumbRect, thumbPaint);

        // Three grip strokes and two gaps, centered in each thumb. Each x point is offset by half
        // a stroke, because strokes are centered on their x.
        int linesWidth = thumbLineWidth * 3 + thumbLineSpace * 2;
        // thumb lines
        float x = (thumbWidth - linesWidth) / 2.0f + leftThumbRect.left + thumbLineWidth / 2.0f;
        // The thumbs always start at y = 0, so half the free height is the top of the grip lines.
        float y = (leftThumbRect.height() - thumbLineHeight) / 2.0f;
        float[] left_thumb_lines = {
                x, y,
                x, y + thumbLineHeight,

                x + thumbLineSpace + thumbLineWidth, y,
                x + thumbLineSpace + thumbLineWidth, y + thumbLineHeight,

                x + thumbLineSpace * 2 + thumbLineWidth * 2, y,
                x + thumbLineSpace * 2 + thumbLineWidth * 2, y + thumbLineHeight,
        };
        canvas.drawLines(left_thumb_lines, thumbLinePaint);

        // thumb lines
        x = (thumbWidth - linesWidth) / 2.0f + rightThumbRect.left + thumbLineWidth / 2.0f;
        y = (rightThumbRect.height() - thumbLineHeight) / 2.0f;
        float[] right_thumb_lines = {
                x, y,
                x, y + thumbLineHeight,

                x + thumbLineSpace + thumbLineWidth, y,
                x + thumbLineSpace + thumbLineWidth, y + thumbLineHeight,

                x + thumbLineSpace * 2 + thumbLineWidth * 2, y,
                x + thumbLineSpace * 2 + thumbLineWidth * 2, y + thumbLineHeight,
        };
        canvas.drawLines(right_thumb_lines, thumbLinePaint);

        // mask
        canvas.drawRect(leftMaskRect, maskPaint);
        canvas.drawRect(rightMaskRect, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Thumbs can only be grabbed once a positive duration is set. A down outside both
                // thumbs goes to View's default handling.
                if (videoDuration > 0) {
                    float x = MotionEventCompat.getX(ev, 0);
                    float y = MotionEventCompat.getY(ev, 0);
                    if (leftThumbRect.contains(x, y)) {
                        touchedThumb = 1;
                        return true;
                    } else if (rightThumbRect.contains(x, y)) {
                        touchedThumb = 2;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel, even without a held thumb, the final range and start time
                // are reported when a positive duration is set.
                touchedThumb = 0;
                if (sliderCallback != null && videoDuration > 0) {
                    long start = getStartMillisTime();
                    sliderCallback.onRangeChanged(start, getEndMillisTime());
                    sliderCallback.onLeftThumbMoved(start);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = MotionEventCompat.findPointerIndex(ev, 0);
                if (pointerIndex == -1) {
                    break;
                }
                float pointerX = MotionEventCompat.getX(ev, pointerIndex);
                if (touchedThumb == 1) {
                    // Keeps the left thumb from going past the view's left edge, and keeps it at
                    // least 6 s of track before the right thumb.
                    leftThumbX = pointerX < thumbWidth ? thumbWidth : pointerX;
                    float maxLeftThumbX = rightThumbRect.left - pixelsPerMs * 6000; //6s
                    leftThumbX = leftThumbX > maxLeftThumbX ? maxLeftThumbX : leftThumbX;
                    // Any thumb drag stops the playback marker without redrawing, because
                    // invalidate follows below.
                    resetPlayback(false);
                    updateRects();
                    if (sliderCallback != null) {
                        sliderCallback.onLeftThumbMoved(getStartMillisTime());
                    }
                    invalidate();
                    return true;
                } else if (touchedThumb == 2) {
                    // Keeps the right thumb at least 6 s of track after the left thumb, and no
                    // further right than getRightThumbRightMax allows.
                    float minRightThumbX = leftThumbRect.right + pixelsPerMs * 6000; //6s
                    rightThumbX = pointerX < minRightThumbX ? minRightThumbX : pointerX;
                    float maxRightThumbX = getRightThumbRightMax();
                    rightThumbX = rightThumbX > maxRightThumbX ? maxRightThumbX : rightThumbX;
                    resetPlayback(false);
                    updateRects();
                    if (sliderCallback != null) {
                        sliderCallback.onRightThumbMoved(getEndMillisTime());
                    }
                    invalidate();
                    return true;
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Builds both thumbs as full-height bars on the outer side of their x positions. The masks
     * cover everything outside the two thumbs.
     */
    private void updateRects() {
        leftThumbRect.left = leftThumbX - thumbWidth;
        leftThumbRect.right = leftThumbX;
        leftThumbRect.top = 0;
        leftThumbRect.bottom = viewHeight;

        rightThumbRect.left = rightThumbX;
        rightThumbRect.right = rightThumbX + thumbWidth;
        rightThumbRect.top = 0;
        rightThumbRect.bottom = viewHeight;

        leftMaskRect.set(0, 0, leftThumbRect.left, viewHeight);
        rightMaskRect.set(rightThumbRect.right, 0, viewWidth, viewHeight);
    }

    /**
     * Gives the furthest left edge for the right thumb. A video shorter than 90 s ends the track
     * early. A 30000-ms video at 0.0111 px/ms spans about 333 px, so this returns about 373 px.
     */
    public float getRightThumbRightMax() {
        if (videoDuration != 0) {
            float videoWidth = videoDuration * pixelsPerMs;
            if (videoWidth < viewWidth - thumbWidth * 2) {
                return videoWidth + thumbWidth;
            }
        }
        return viewWidth - thumbWidth;
    }

    public void setScrollOffset(int scrollOffset) {
        // Needs pixelsPerMs to be set first, so it should only be called after layout.
        this.scrollOffset = (long) (scrollOffset / pixelsPerMs);
    }

    public long getStartMillisTime() {
        // The start is rounded up and clamped at 0. The end is rounded down and clamped to
        // videoDuration. A left edge 111 px into the track at 0.0111 px/ms gives 10000 ms plus
        // scrollOffset.
        long start = (long) Math.ceil((double) (leftThumbRect.right - thumbWidth) / pixelsPerMs) + scrollOffset;
        return start <= 0 ? 0 : start;
    }

    public long getEndMillisTime() {
        long end = (long) Math.floor((double) (rightThumbRect.left - thumbWidth) / pixelsPerMs) + scrollOffset;
        return end > videoDuration ? videoDuration : end;
    }

    /**
     * Only the first call after a reset records the start. Later calls after a pause add the time
     * between that pause and this call to pausedDuration.
     */
    public void setStartProgressTime(long startTime) {
        if (playStartTime == 0) {
            playStartTime = startTime;
        }
        if (pauseTime > 0) {
            pausedDuration += startTime - pauseTime;
        }
    }

    public void setPauseProgressTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void setPlayingProgressTime(long progress) {
        playing = true;
        // Elapsed play time, minus pauses, converted to pixels from the left thumb's inner edge.
        // 1000 ms at 0.0111 px/ms puts the marker about 11 px in.
        float progressOffset = (progress - playStartTime - pausedDuration) * pixelsPerMs;
        if (leftThumbRect.right + progressOffset < rightThumbRect.left) {
            progressRect.set(leftThumbRect.right + progressOffset, 0, leftThumbRect.right + progressOffset + progressLineWidth, viewHeight);
            invalidate();
        } else { //play end
            if (sliderCallback != null) {
                sliderCallback.onPlayRangeChanged(getStartMillisTime(), getEndMillisTime());
            }
            resetPlayback(true);
        }
    }

    /**
     * Clears the playback clock so the next setStartProgressTime starts a fresh run.
     */
    public final void resetPlayback(boolean shouldInvalidate) {
        playing = false;
        playStartTime = 0;
        pauseTime = 0;
        pausedDuration = 0;
        if (shouldInvalidate) {
            invalidate();
        }
    }

    public void setSliderCallback(SliderCallback sliderCallback) {
        this.sliderCallback = sliderCallback;
    }

    public interface SliderCallback {
        void onLeftThumbMoved(long startTime);

        void onRightThumbMoved(long endTime);

        void onRangeChanged(long startTime, long endTime);

        void onPlayRangeChanged(long startTime, long endTime);

    }
}
