/*
 * Overlays a mask bitmap on a detected face and exposes that mask and its placement for video.
 * Each face rectangle from the camera callback is grown into a centred square, which onDraw fills
 * with the mask. A mask must be loaded through setMaskFilePath before setFace will compute a
 * square. The square is converted into a 480-pixel-wide frame using the scale set in
 * onSizeChanged.
 */
package com.velvoto.estel.recorder.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.velvoto.estel.recorder.capture.FaceMaskProvider;

import li.etc.autofitlayout.AutoFitView;
import li.etc.camera.callback.FaceRectListener;

/**
 * Shows the picked mask over the detected face and hands the same mask and place, in video
 * pixels, to the recorder.
 */
public class FaceView extends AutoFitView implements FaceRectListener, FaceMaskProvider {
    private Bitmap maskBitmap;
    private Paint paint = new Paint();
    private RectF face;
    private RectF drawRect;

    private Rect maskRect;
    /**
     * Multiplies half the face's longer side, so the default 2 makes the square's side twice that
     * side.
     */
    private float scaleFactor = 2.0f;
    private int width, height;
    private float scale;
    private String bitmapFilePath;

    public FaceView(Context context) {
        super(context);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScaleFactor(float factor) {
        this.scaleFactor = factor;
    }

    public String getBitmapFilePath() {
        return bitmapFilePath;
    }

    public Rect getVideoFaceRect() {
        Rect videoRect = null;

        // Returns null until a square has been computed; the int casts truncate each edge.
        if (drawRect != null) {
            videoRect = new Rect();
            videoRect.left = (int) (drawRect.left * scale);
            videoRect.top = (int) (drawRect.top * scale);
            videoRect.right = (int) (drawRect.right * scale);
            videoRect.bottom = (int) (drawRect.bottom * scale);
        }

        return videoRect;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        width = w;
        height = h;
        // Maps view coordinates onto a 480-pixel-wide video frame
        scale = (float) 480 / width;
    }

    public void setMaskFilePath(String filePath) {
        if (filePath == null) {
            this.maskBitmap = null;
            this.maskRect = null;
            this.bitmapFilePath = null;
        } else {
            this.bitmapFilePath = filePath;
            this.maskBitmap = BitmapFactory.decodeFile(filePath);
            if (this.maskBitmap != null) {
                this.maskRect = new Rect(0, 0, this.maskBitmap.getWidth(), this.maskBitmap.getHeight());
            }
        }
        invalidate();
    }

    public void setFace(RectF face) {
        this.face = face;
        // The square from an earlier face is kept, but a null face hides the mask in onDraw and
        // getFaceMaskRect.
        if (this.face == null || this.maskBitmap == null) {
            return;
        }
        float centerX = face.centerX();
        float centerY = face.centerY();
        // Example: a 100×80 face with factor 2 gives halfSide 100, a 200-pixel square around the
        // face centre.
        float halfSide = Math.max(face.height(), face.width()) / 2 * scaleFactor;

        drawRect = new RectF(centerX - halfSide, centerY - halfSide, centerX + halfSide, centerY + halfSide);

        invalidate();
    }

    @Override
    public void onFaceRect(RectF faceRect) {
        setFace(faceRect);
    }

    @Override
    public Bitmap getFaceMaskBitmap() {
        return maskBitmap;
    }

    @Override
    public Rect getFaceMaskRect() {
        // Checks face because drawRect can outlive a face that has since become null.
        return face == null ? null : getVideoFaceRect();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (drawRect == null || face == null || maskBitmap == null) {
            return;
        }

        // The whole bitmap is stretched into the square, so a non-square mask is distorted.
        canvas.drawBitmap(maskBitmap, maskRect, drawRect, paint);
    }
}
