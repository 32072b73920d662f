/*
 * Fresco postprocessor that draws the decoded bitmap into the destination and blurs it in place
 * with RenderScript's intrinsic blur. The cache key contains only the radius, so all outputs at
 * one radius share that key.
 */
package com.velvoto.estel.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * 对图片进行模糊处理
 */
public final class BlurPostprocessor extends BasePostprocessor {
    /**
     * 25 is the largest radius ScriptIntrinsicBlur accepts.
     */
    private static int DEFAULT_RADIUS = 25;

    private Context context;
    private int radius;

    public BlurPostprocessor(Context context) {
        this(context, DEFAULT_RADIUS);
    }

    private BlurPostprocessor(Context context, int radius) {
        this.context = context;
        this.radius = radius;
    }

    @Override
    public final void process(Bitmap dest, Bitmap source) {
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);
        RenderScript rs = RenderScript.create(context);
        // If RenderScript cannot be created, dest keeps the unblurred copy drawn above.
        if (rs != null) {
            // dest is both the input and the final output: the blur writes to a separate
            // allocation, which is then copied back.
            Allocation allIn = Allocation.createFromBitmap(rs, dest, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            Allocation allOut = Allocation.createTyped(rs, allIn.getType());

            // U8_4 matches four 8-bit channels per pixel, as in ARGB_8888 bitmaps.
            ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // 设置输入
            scriptIntrinsicBlur.setInput(allIn);
            scriptIntrinsicBlur.setRadius(radius);
            // 执行模糊并输出
            scriptIntrinsicBlur.forEach(allOut);
            allOut.copyTo(dest);

            // 销毁 RenderScript 上下文
            rs.destroy();
        }
    }

    @Override
    public final CacheKey getPostprocessorCacheKey() {
        return new SimpleCacheKey("radius=" + radius);
    }

    @Override
    public final String getName() {
        return getClass().getSimpleName();
    }
}
