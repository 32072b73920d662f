/*
 * Shows a video's thumbnails in a horizontal RecyclerView under a CropSlider used to pick a time
 * range, with the slider's width standing for 90000 ms. setDataSource runs a PreviewGenerator on a
 * single background thread and its results come back through frameHandler to messageHandler.
 * Message 1001 carries the video duration and frame count and fills the strip with empty slots,
 * and message 1002 puts one thumbnail path into a slot. Scrolling the strip shifts the slider by
 * the accumulated offset, and when scrolling goes idle or starts a drag the slider's range is sent
 * to the callback. The progress-time setters only forward to the slider.
 */
package com.velvoto.estel.recorder.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velvoto.estel.R;
import com.velvoto.estel.helper.MessageCallback;
import com.velvoto.estel.recorder.thumb.DraweeThumbnailAdapter;
import com.velvoto.estel.recorder.worker.task.PreviewGenerator;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoCropView extends FrameLayout {
    /**
     * One thread, so several setDataSource calls run their tasks one after another in call order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    private float pixelsPerMs;
    public int thumbSize;
    public int sliderWidth;
    private DraweeThumbnailAdapter adapter;
    private RecyclerView recyclerView;
    public CropSlider cropSlider;
    private CropSlider.SliderCallback sliderCallback;
    public PreviewGenerator.PreviewHandler frameHandler;
    public PreviewGenerator previewTask;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Sum of all horizontal scroll deltas since creation; replacing the adapter contents does
        // not reset it.
        private int scrollOffset = 0;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Only the idle and dragging states push the range out, and nothing is sent until a
            // callback is set.
            if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                if (sliderCallback != null) {
                    // Playback is reset before the start and end times are read and reported.
                    cropSlider.resetPlayback(true);
                    long millisTime = cropSlider.getStartMillisTime();
                    sliderCallback.onRangeChanged(millisTime, cropSlider.getEndMillisTime());
                    sliderCallback.onLeftThumbMoved(millisTime);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int delta, int dy) {
            scrollOffset += delta;
            // The slider gets the running total, not the single delta: scrolls of 20 then -5 give
            // 15.
            cropSlider.setScrollOffset(scrollOffset);
        }
    };

    private MessageCallback messageHandler = new MessageCallback() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case 1002:
                    // arg1 is the slot position and obj the thumbnail file path.
                    String thumbFilePath = (String) msg.obj;
                    getAdapter().set(msg.arg1, thumbFilePath);
                    break;
                case 1001:
                    long videoDuration = (Long) msg.obj;
                    int frameCount = msg.arg1;
                    cropSlider.setVideoMillisTime(videoDuration);

                    // Each thumbnail covers duration/frames ms, converted to pixels and rounded
                    // up: 30000 ms over 10 frames with a 900 px slider gives 3000 ms × 0.01 = 30
                    // px.
                    int thumbWidth = (int) Math.ceil((videoDuration / (double) frameCount) * pixelsPerMs);
                    // frameCount null placeholders, later filled one by one by 1002 messages.
                    List<String> tmpList = Arrays.asList(new String[frameCount]);
                    DraweeThumbnailAdapter thumbAdapter = getAdapter();
                    thumbAdapter.thumbWidth = thumbWidth;
                    thumbAdapter.thumbHeight = thumbSize;
                    getAdapter().replaceAll(tmpList);
                    // The strip stays disabled from initView until the slots exist.
                    recyclerView.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };

    public VideoCropView(Context context) {
        super(context);
        initView(context);
    }

    public VideoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public VideoCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        View view = inflate(context, R.layout.widget_video_crop_layout, this);
        frameHandler = new PreviewGenerator.PreviewHandler(messageHandler);
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.preview_image_size);
        int cropThumbWidth = context.getResources().getDimensionPixelSize(R.dimen.crop_thumb_width);
        // Screen width minus one crop thumb on each side; the matching RecyclerView padding below
        // makes the strip's content start where the slider range starts.
        sliderWidth = context.getResources().getDisplayMetrics().widthPixels - cropThumbWidth * 2;
        // 滑块区域宽度对应 90000ms
        pixelsPerMs = sliderWidth / 90000.0F;

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setBackgroundColor(Color.BLACK);
        // Turning clipping off lets thumbnails draw into the padding under the crop thumbs.
        recyclerView.setClipChildren(false);
        recyclerView.setClipToPadding(false);
        recyclerView.setPadding(cropThumbWidth, 0, cropThumbWidth, 0);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(getAdapter());
        recyclerView.setEnabled(false);

        cropSlider = (CropSlider) view.findViewById(R.id.crop_slider);
    }

    /**
     * Takes color resource ids, not color values; the thumb color is also used for the line paint.
     */
    public final void setSliderColors(int thumbColorRes, int rangeColorRes) {
        cropSlider.thumbPaint.setColor(cropSlider.getContext().getResources().getColor(thumbColorRes));
        cropSlider.thumbLinePaint.setColor(cropSlider.getContext().getResources().getColor(rangeColorRes));
        cropSlider.linePaint.setColor(cropSlider.getContext().getResources().getColor(thumbColorRes));
    }

    public void setDataSource(File fileToCrop) {
        previewTask = new PreviewGenerator(fileToCrop, frameHandler, sliderWidth, thumbSize);
        executor.execute(previewTask);
    }

    private DraweeThumbnailAdapter getAdapter() {
        // Created lazily so initView and messageHandler share one adapter.
        if (adapter == null) {
            adapter = new DraweeThumbnailAdapter();
        }
        return adapter;
    }

    public void setSliderCallback(CropSlider.SliderCallback callback) {
        // Kept here as well so the scroll listener can report range changes.
        this.sliderCallback = callback;
        this.cropSlider.setSliderCallback(callback);
    }

    public void setStartProgressTime(long millisTime) {
        this.cropSlider.setStartProgressTime(millisTime);
    }

    public void setPauseProgressTime(long millisTime) {
        this.cropSlider.setPauseProgressTime(millisTime);
    }

    public void setPlayingProgressTime(long millisTime) {
        this.cropSlider.setPlayingProgressTime(millisTime);
    }
}
