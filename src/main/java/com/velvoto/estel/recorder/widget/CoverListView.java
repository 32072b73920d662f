/*
 * Shows a strip of evenly sampled frame thumbnails with a movable cover image on top, for picking
 * one frame file as a cover. setData samples the files into the strip and calls seekTo(0). The
 * view takes all touches for itself, and each down or move maps the finger's x position to an
 * index in the full file list. That frame is then decoded, sent to CoverListener and shown in the
 * sliding cover view.
 */
package com.velvoto.estel.recorder.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velvoto.estel.R;
import com.velvoto.estel.recorder.thumb.ThumbnailAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CoverListView extends FrameLayout {
    private List<File> files;
    /**
     * The sampled subset shown in the strip, rebuilt on every setData call. The full list stays in
     * files for seeking.
     */
    private List<File> visibleFiles = new ArrayList<>();

    private int coverSize;
    private int previewSize;
    private int screenWidth;
    private int visibleCount;
    private float viewWidth;

    private CoverListener coverListener;
    private ImageView coverView;
    private RecyclerView listView;
    private ThumbnailAdapter adapter;

    public CoverListView(Context context) {
        super(context);
        initViews(context);
    }

    public CoverListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CoverListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = inflate(context, R.layout.widget_cover_list_layout, this);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        previewSize = context.getResources().getDimensionPixelSize(R.dimen.preview_image_size);
        coverSize = context.getResources().getDimensionPixelSize(R.dimen.cover_image_size);
        // The number of strip cells needed to span the screen, rounded up. A 1080-px screen with a
        // 100-px preview size gives ceil(10.8) = 11 cells.
        visibleCount = (int) Math.ceil((double) screenWidth / previewSize);

        listView = (RecyclerView) view.findViewById(R.id.recycler_view);
        listView.setBackgroundColor(Color.BLACK);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(getAdapter());

        coverView = (ImageView) findViewById(R.id.image_view);

        // Cells are narrowed so that visibleCount of them fill the screen exactly. With the
        // numbers above, 1080 / 11 gives 98-px cells, each previewSize tall.
        int thumbWidth = screenWidth / visibleCount;
        ThumbnailAdapter adapter = getAdapter();
        adapter.thumbWidth = thumbWidth;
        adapter.thumbHeight = previewSize;
    }

    /**
     * Lazily creates the single adapter, so initViews gets the same instance whether it calls this
     * before or after setAdapter.
     */
    private ThumbnailAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ThumbnailAdapter();
        }
        return adapter;
    }


    /**
     * The files list must not be empty, because the last slot reads index size - 1 and seekTo
     * reads from it.
     */
    public void setData(List<File> files) {
        this.files = files;
        visibleFiles.clear();
        int size = this.files.size();
        // Picks slots at multiples of step, with the final slot always taking the last file. For
        // 55 files and 11 slots, step is 5, giving indices 0, 5 ... 45 and then 54. With fewer
        // files than slots, step is 0 and the first file repeats.
        int step = (int) Math.floor((double) size / visibleCount);
        for (int i = 0; i < visibleCount; i++) {
            if (i == visibleCount - 1) {
                visibleFiles.add(this.files.get(size - 1));
            } else {
                visibleFiles.add(this.files.get(i * step));
            }
        }
        getAdapter().replaceAll(visibleFiles);
        // Places the cover at the left end and shows the first frame straight away.
        seekTo(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept for seekTo, so the finger range follows the actual laid-out width, not the screen
        // width.
        viewWidth = w;
    }

    /**
     * Ignored, so a child cannot stop this view from intercepting.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    /**
     * Intercepts every event, so the RecyclerView never scrolls by touch and all input goes to
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (MotionEventCompat.getActionMasked(ev)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float x = MotionEventCompat.getX(ev, 0);
                seekTo(x);
                break;
        }
        return true;
    }

    private void seekTo(float x) {
        // Clamps x so the cover stays fully inside the view. coverSize / 2 is integer division.
        if (x < this.coverSize / 2) {
            x = this.coverSize / 2;
        } else if (x > viewWidth - this.coverSize / 2) {
            x = viewWidth - this.coverSize / 2;
        }
        // Maps the clamped x to 0..1 across the travel range. With viewWidth 1080 and coverSize
        // 100, x = 540 gives (540 - 50) / 980 = 0.5, which picks index round(0.5 * (files.size() -
        // 1)).
        float percent = (x - this.coverSize / 2) / (viewWidth - this.coverSize);
        coverView.setTranslationX(x - this.coverSize / 2);
        int index = Math.round(percent * (files.size() - 1));
        File file = files.get(index);
        // The chosen file is decoded on every down and move event, and the listener gets the same
        // bitmap the cover view then displays.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (coverListener != null) {
            coverListener.onCoverChanged(file, bitmap);
        }
        coverView.setImageBitmap(bitmap);
    }

    public void setCoverListener(CoverListener coverListener) {
        this.coverListener = coverListener;
    }

    public interface CoverListener {
        void onCoverChanged(File file, Bitmap coverBitmap);
    }
}
