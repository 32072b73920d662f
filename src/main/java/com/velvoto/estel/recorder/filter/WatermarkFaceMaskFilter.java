/*
 * Extends the base camera filter so its shader also samples two 480x360 textures: a fixed
 * watermark pinned to the top-right corner, and an overlay into which a face-mask bitmap is
 * redrawn each frame. The constructor builds both textures and getGLSLValues looks up the extra
 * attribute and sampler locations. setVertexAttributes feeds both extra coordinate attributes from
 * the same buffer passed to the base class. onDraw binds the overlay to unit 1 and the watermark
 * to unit 2, and setFaceMask only stores what the next onDraw reads.
 */
package com.velvoto.estel.recorder.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velvoto.estel.R;

import java.nio.FloatBuffer;

import li.etc.glcamera.filter.BaseFilter;
import li.etc.glcamera.util.GlTextureUtils;

public class WatermarkFaceMaskFilter extends BaseFilter {    //包含一个二维水印和人脸遮罩的filter
    //遮罩相关
    private Bitmap maskBitmap;
    /**
     * Full bounds of the mask bitmap, so the whole bitmap is stretched into maskDstRect.
     */
    private Rect maskSrcRect;
    /**
     * Target area on the 480x360 overlay; while null, onDraw leaves the overlay texture as it was
     * last uploaded.
     */
    private Rect maskDstRect;
    private final Paint paint = new Paint();
    /**
     * CLEAR wipes the overlay to transparent; SRC then copies mask pixels with their alpha instead
     * of blending them over what was there.
     */
    private final PorterDuffXfermode clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private final PorterDuffXfermode srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

    protected int faceMaskCoordLocation;
    protected int faceMaskTextureLocation;
    protected int logoCoordLocation;
    protected int logoTextureLocation;

    protected int overlayTextureId;
    protected int watermarkTextureId;
    private final Canvas overlayCanvas;
    private final Bitmap overlayBitmap;

    public WatermarkFaceMaskFilter(Context context) {
        super(context);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the watermark at its stored pixel size, so the offset below puts its right edge on
        // the frame's right edge on any screen density.
        options.inScaled = false;    // No pre-scaling

        Bitmap watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark, options);
        Bitmap frameBitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        Canvas frameCanvas = new Canvas(frameBitmap);
        // x is 480 minus the width: a 120-pixel-wide watermark is drawn at x 360, y 0.
        frameCanvas.drawBitmap(watermarkBitmap, 480 - watermarkBitmap.getWidth(), 0f, null);
        watermarkTextureId = GlTextureUtils.createTexture(GLES20.GL_TEXTURE_2D, frameBitmap);

        overlayBitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        overlayCanvas = new Canvas(overlayBitmap);
        // Bitmap filtering and anti-aliasing are forced on for every draw, smoothing the mask when
        // its source and target rectangles differ in size.
        overlayCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        overlayTextureId = GlTextureUtils.createTexture(GLES20.GL_TEXTURE_2D, overlayBitmap);
    }

    @Override
    protected final int createProgram(Context context) {
        // The attribute and sampler names used in getGLSLValues must be declared in these shaders,
        // or the lookups return -1.
        return GlTextureUtils.createProgram(context, R.raw.vertex_shader_face_mask, R.raw.fragment_shader_ext_face_mask);
    }

    @Override
    public void getGLSLValues() {
        super.getGLSLValues();
        faceMaskCoordLocation = GLES20.glGetAttribLocation(program, "aFaceMaskTextureCoord");
        faceMaskTextureLocation = GLES20.glGetUniformLocation(program, "uFaceMaskTexture");
        logoCoordLocation = GLES20.glGetAttribLocation(program, "aLogoTextureCoord");
        logoTextureLocation = GLES20.glGetUniformLocation(program, "uLogoTexture");
    }

    @Override
    protected final void onDraw(int cameraTexture) {
        super.onDraw(cameraTexture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTextureId);
        // Sampler value 1 matches the unit activated above; the watermark uses unit 2 the same
        // way.
        GLES20.glUniform1i(faceMaskTextureLocation, 1);
        if (maskDstRect != null && maskBitmap != null) {
            // Clearing first removes the previous frame's mask, so a moved rectangle leaves no
            // trace.
            paint.setXfermode(clearXfermode);
            overlayCanvas.drawPaint(paint);
            paint.setXfermode(srcXfermode);
            overlayCanvas.drawBitmap(maskBitmap, maskSrcRect, maskDstRect, paint);
            // Replaces texels of the texture bound on unit 1 above, starting at 0,0, so it relies
            // on that binding still being current.
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, overlayBitmap);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, watermarkTextureId);
        GLES20.glUniform1i(logoTextureLocation, 2);
    }

    @Override
    protected final void setVertexAttributes(FloatBuffer vBuffer, int vCount, int vStride,
                                             float[] mvpMatrix, FloatBuffer cBuffer, int cStride) {
        super.setVertexAttributes(vBuffer, vCount, vStride, mvpMatrix, cBuffer, cStride);
        GLES20.glEnableVertexAttribArray(faceMaskCoordLocation);
        GLES20.glVertexAttribPointer(faceMaskCoordLocation, 2, GLES20.GL_FLOAT, false, cStride, cBuffer);
        GLES20.glEnableVertexAttribArray(logoCoordLocation);
        GLES20.glVertexAttribPointer(logoCoordLocation, 2, GLES20.GL_FLOAT, false, cStride, cBuffer);
    }

    @Override
    protected final void disableVertexAttributes() {
        super.disableVertexAttributes();
        GLES20.glDisableVertexAttribArray(faceMaskCoordLocation);
        GLES20.glDisableVertexAttribArray(logoCoordLocation);
    }

    @Override
    protected final void unbindTexture() {
        super.unbindTexture();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * References are kept, not copied, and read on the next onDraw; a null bitmap keeps the old
     * source rectangle, which onDraw then ignores.
     */
    public final void setFaceMask(Bitmap bitmap, Rect rect) {
        maskBitmap = bitmap;

        if (maskBitmap != null) {
            maskSrcRect = new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight());
        }

        maskDstRect = rect;
    }
}
