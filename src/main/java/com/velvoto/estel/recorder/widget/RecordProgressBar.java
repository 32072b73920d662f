/*
 * Draws a recording timeline whose full width stands for 90000 ms. Each clip is a colored bar and
 * clips are separated by small gaps. A marker line sits at 6000 ms while the total is still below
 * it, and a cursor sits at the current end. startRecording appends a zero-length clip and starts a
 * repeating task that grows the last clip from the wall clock and redraws; stopRecording fixes the
 * last duration from the given time and switches to cursor blinking. Both loops run on one handler
 * and are stopped only by clearing its queue. onDraw recomputes the total on every pass, stores it
 * for getTotalDuration and reports it to the listener, while the clip list survives instance-state
 * saves as a JSON string.
 */
package com.velvoto.estel.recorder.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.R;
import com.velvoto.estel.helper.CollectionUtils;
import com.velvoto.estel.helper.DimenUtils;
import com.velvoto.estel.recorder.model.TimeRange;

import java.util.ArrayList;
import java.util.List;

public class RecordProgressBar extends View {
    /**
     * Set by the first undoLastClip call and cleared by startRecording or by the removing call;
     * while set, the last clip uses markedSegmentPaint and gets no separator.
     */
    private boolean lastClipMarked;
    private boolean isRecording;
    private boolean cursorVisible;
    private float pixelsPerMs;
    private float viewWidth;
    private float viewHeight;
    private int playheadWidth;
    private int separatorWidth;

    /**
     * Default redraw period in ms while recording; onSizeChanged recomputes it from the width.
     */
    private long refreshInterval = 50;
    /**
     * Written only in onDraw, so it lags until the next draw.
     */
    private long totalDuration;

    private List<TimeRange> clips = new ArrayList<>();
    private Paint recordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint markedSegmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint gapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Both runnables re-post themselves here, so removeCallbacksAndMessages(null) is the only
     * thing that ends either loop.
     */
    private Handler handler = new Handler();
    private Runnable blinkCursor = new Runnable() {
        @Override
        public void run() {
            // Re-posting first keeps the 500 ms toggle going even if the redraw below is slow.
            handler.postDelayed(blinkCursor, 500);
            cursorVisible = !cursorVisible;
            RecordProgressBar.this.invalidate();
        }
    };

    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            // Keeps ticking every refreshInterval ms until the handler queue is cleared.
            handler.postDelayed(updateProgress, refreshInterval);
            int lastIndex = clips.size() - 1;
            // Needs at least one clip; startRecording adds one before posting this task.
            TimeRange lastClip = clips.get(lastIndex);
            // Uses System.currentTimeMillis, so the time given to startRecording must come from
            // the same clock: start 1000 and now 4000 give 3000 ms.
            long duration = System.currentTimeMillis() - lastClip.getStartMillisTime();
            lastClip.setDuration(duration);
            RecordProgressBar.this.invalidate();
        }
    };

    private ProgressListener progressListener;

    public RecordProgressBar(Context context) {
        super(context);
        initView(context);
    }

    public RecordProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecordProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        playheadWidth = DimenUtils.getDimensionPixelSize(context, R.dimen.mtrl_space_6);
        separatorWidth = DimenUtils.getDimensionPixelSize(context, R.dimen.record_progress_separate_width);
        recordPaint.setColor(context.getResources().getColor(R.color.primary_black));
        cursorPaint.setColor(context.getResources().getColor(R.color.white));
        gapPaint.setColor(context.getResources().getColor(R.color.fade_white_50));
        // Defaults until a caller supplies its own colors.
        setSegmentColors(Color.RED, Color.BLUE);
    }

    /**
     * @param color       segmentColor
     * @param markedColor markedSegmentColor
     */
    public final void setSegmentColors(int color, int markedColor) {
        segmentPaint.setColor(color);
        markedSegmentPaint.setColor(markedColor);
    }

    /**
     * 开始一段录制。
     *
     * @param millisTime 当前时间
     */
    public final void startRecording(long millisTime) {
        // A second call while recording is ignored, so only one clip is open at a time.
        if (isRecording) {
            return;
        }
        // Stops the blink loop so it cannot hide the cursor while recording.
        handler.removeCallbacksAndMessages(null);
        cursorVisible = true;
        isRecording = true;
        lastClipMarked = false;
        // Starts at zero length; the progress task grows it on each tick.
        clips.add(new TimeRange(millisTime, 0));
        handler.post(updateProgress);
    }

    /**
     * 设置剪辑列表，并刷新。
     *
     * @param newClips 剪辑列表
     * @return 是否设置成功
     */
    public final boolean setClips(List<TimeRange> newClips) {
        // When the list is reported empty, the current clips are kept and false is returned.
        if (CollectionUtils.isEmpty(newClips)) {
            return false;
        }
        // The list itself is copied, but the TimeRange objects are shared with the caller, so
        // later duration updates change the caller's objects too.
        clips.clear();
        clips.addAll(newClips);
        invalidate();
        return true;
    }

    /**
     * 停止一段录制
     *
     * @param millisTime 当前时间
     */
    public final void stopRecording(long millisTime) {
        if (!isRecording) {
            return;
        }

        // Stopping the progress task first keeps it from overwriting the final duration set below.
        handler.removeCallbacksAndMessages(null);
        isRecording = false;

        if (clips != null && !clips.isEmpty()) {
            int lastIndex = clips.size() - 1;
            TimeRange timeRange = clips.get(lastIndex);
            // The final length comes from the caller's time, not the wall clock.
            long duration = millisTime - timeRange.getStartMillisTime();
            timeRange.setDuration(duration);
        }

        // Blinking resumes from the current cursor state, which startRecording left visible.
        handler.post(blinkCursor);
    }

    /**
     * 撤销上一段：第一次调用只标记最后一段，再次调用才将其删除
     *
     * @return 被删除的剪辑，仅标记时为 null
     */
    public final TimeRange undoLastClip() {
        TimeRange lastClip = null;

        // The first call only marks the last clip, which is then drawn with the marked color. The
        // mark is set even when there are no clips.
        if (!lastClipMarked) {
            lastClipMarked = true;
            invalidate();
        } else {
            // With no clips the index is -1, so the mark stays set and null is returned.
            int index = clips.size() - 1;

            if (index >= 0) {
                lastClipMarked = false;
                lastClip = clips.remove(index);

                // Index 0 means the clip just removed was the last one left.
                if (index == 0 && progressListener != null) {
                    progressListener.onClipsEmpty();
                }

                invalidate();
            }
        }

        return lastClip;
    }

    /**
     * 获取剪辑列表的个数
     *
     * @return 剪辑列表的个数
     */
    public int getClipListSize() {
        return clips.size();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        // 整个宽度对应 90000ms
        pixelsPerMs = viewWidth / 90000.0F;
        // Milliseconds per pixel, so the bar grows about one pixel per tick: width 1080 gives 83
        // ms, and any width above 1800 would go under 50 and is clamped to 50.
        refreshInterval = (long) (90000.0F / viewWidth);
        refreshInterval = refreshInterval > 50 ? refreshInterval : 50;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left;
        float right;
        int length = clips.size();
        long durationPassed = 0;

        // 背景
        canvas.drawRect(0, 0, viewWidth, viewHeight, recordPaint);

        /* clip */
        for (int index = 0; index < length; index++) {
            TimeRange timeRange = clips.get(index);
            long duration = timeRange.getDuration();
            // Clips are laid end to end from the running total of earlier durations.
            left = durationPassed * pixelsPerMs;
            durationPassed += duration;

            // 正在录制或被标记的最后一段，以及总长达到上限后，不留分隔
            boolean withSeparatorWidth = !isRecording && !lastClipMarked || index != length - 1;
            // From 90000 ms onward no separator is cut, so the bar reaches the right edge.
            withSeparatorWidth = withSeparatorWidth && durationPassed < 90000L;

            if (withSeparatorWidth) {
                // At width 1080 a 3000 ms clip is 36 px minus the separator; a clip narrower than
                // the separator is kept 1 px wide so it stays visible.
                float width = duration * pixelsPerMs - separatorWidth;
                right = left + (width > 0 ? width : 1);
            } else {
                right = left + (duration * pixelsPerMs);
            }

            Paint paint = lastClipMarked && index == length - 1 ? markedSegmentPaint : segmentPaint;
            canvas.drawRect(left, 0, right, viewHeight, paint);
        }

        /* 6000ms 处的标记线 */
        if (durationPassed < 6000L) {
            // At width 1080 this lands at 72 px.
            left = 6000.0F * pixelsPerMs;
            right = left + separatorWidth;
            canvas.drawRect(left, 0, right, viewHeight, gapPaint);
        }

        /* cursor */
        if (cursorVisible) {
            // The cursor sits at the end of the last clip.
            left = durationPassed * pixelsPerMs;
            right = left + playheadWidth;
            canvas.drawRect(left, 0, right, viewHeight, cursorPaint);
        }

        totalDuration = durationPassed;

        if (progressListener != null) {
            // Called on every draw, so the listener sees progress at the redraw rate; with no
            // clips onClipsEmpty also fires on each draw.
            progressListener.onProgressChanged(durationPassed);

            if (length == 0) {
                progressListener.onClipsEmpty();
            }
        }
    }

    /**
     * 接口回调后，可以直接获取totalDuration。
     *
     * @return 进度总时间长度
     */
    public long getTotalDuration() {
        return totalDuration;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears both loops so nothing is posted to a detached view.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Blinking starts on attach; startRecording later swaps it for the progress loop.
        handler.post(blinkCursor);
    }

    public void setRecordProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        ProgressSavedState savedState = new ProgressSavedState(superState);
        savedState.clipsJson = JSON.toJSONString(clips);
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof ProgressSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        ProgressSavedState savedState = (ProgressSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // A null parse result keeps the current list; otherwise the field is replaced by the
        // parsed list.
        List<TimeRange> tempList = JSON.parseArray(savedState.clipsJson, TimeRange.class);
        if (tempList != null) {
            clips = tempList;
        }
        invalidate();
    }

    /**
     * Carries the clips as a JSON string next to the superclass state.
     */
    public static final class ProgressSavedState extends BaseSavedState {
        public static final Parcelable.Creator<ProgressSavedState> CREATOR =
                new Parcelable.Creator<ProgressSavedState>() {
                    @Override
                    public ProgressSavedState createFromParcel(Parcel in) {
                        return new ProgressSavedState(in);
                    }

                    @Override
                    public ProgressSavedState[] newArray(int size) {
                        return new ProgressSavedState[size];
                    }
                };
        String clipsJson;

        ProgressSavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads in the same order writeToParcel writes: superclass state, then the string.
         */
        private ProgressSavedState(Parcel in) {
            super(in);
            clipsJson = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(clipsJson);
        }
    }

    public interface ProgressListener {
        /**
         * 空剪辑列表
         */
        void onClipsEmpty();

        /**
         * 进度被刷新
         *
         * @param millisTime 当前进度长度
         */
        void onProgressChanged(long millisTime);
    }
}
