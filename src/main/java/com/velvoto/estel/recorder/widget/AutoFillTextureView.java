/*
 * Provides a TextureView that sizes itself from a video's pixel size and a target aspect ratio, so
 * the video covers the target area. Callers set the ratio with setActualAspectRatio and the size
 * with setVideoSize. Only setVideoSize requests a new layout. Until the video width, video height
 * and ratio are all non-zero, the view just takes the size it is offered.
 */
package com.velvoto.estel.recorder.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFillTextureView extends TextureView {

    protected int videoWidth = 0;
    protected int videoHeight = 0;
    /**
     * Width divided by height of the area to fill. Zero turns aspect sizing off in onMeasure.
     */
    protected float actualAspectRatio;

    public AutoFillTextureView(Context context) {
        super(context);
        setScaleX(1.00001f);
    }

    public AutoFillTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleX(1.00001f);
    }

    /**
     * Does not request a layout, so the new ratio takes effect on the next measure pass, such as
     * the one triggered by setVideoSize.
     */
    public void setActualAspectRatio(float actualAspectRatio) {
        this.actualAspectRatio = actualAspectRatio;
    }

    public final void setVideoSize(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        videoWidth = width;
        videoHeight = height;
        // Triggers onMeasure with the new video dimensions.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only the width spec affects the aspect branches. The height spec is used only when
        // sizing is off.
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (videoWidth == 0 || videoHeight == 0 || 0 == actualAspectRatio) {
            setMeasuredDimension(measureWidth, measureHeight);
        } else {
            float videoAspectRatio = (float) videoWidth / videoHeight;
            // When the target is wider than the video, the width stays and the height follows the
            // video. For example, width 1080 with a 640x480 video and ratio 2.0 gives 1080x810.
            if (actualAspectRatio >= videoAspectRatio) {
                setMeasuredDimension(measureWidth, (measureWidth * videoHeight) / videoWidth);
            } else {
                // When the target is narrower, the height comes from the target ratio and the
                // width from the video, so the view may end up wider than offered. For example,
                // width 1080, ratio 1.0 and a 640x480 video give a height of 1080 and a width of
                // 1440.
                int height = (int) (measureWidth / actualAspectRatio);
                setMeasuredDimension((height * videoWidth) / videoHeight, height);
            }
        }
    }

}
