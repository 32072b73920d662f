package com.velvoto.estel.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSIllegalArgumentException;
import android.support.v8.renderscript.RenderScript;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.imagepipeline.request.BasePostprocessor;

/**
 * 对图片进行模糊处理
 */
public final class BlurPostprocessor extends BasePostprocessor {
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
        RenderScript rs = RenderScript.a(context);
        if (rs != null) {
            Allocation allIn = Allocation.a(rs, dest, Allocation.MipmapControl.MIPMAP_NONE);
            Allocation allOut = Allocation.a(rs, allIn.a);

            // 校验元素类型
            Element element = Element.c(rs);
            if (!element.a(Element.c(rs))) {
                if (rs.q == null) {
                    Element.DataType dataType = Element.DataType.UNSIGNED_8;
                    Element.DataKind dataKind = Element.DataKind.USER;
                    long elementId = rs.a(dataType.mID, dataKind.mID, false, 1);
                    rs.q = new Element(elementId, rs, dataType, dataKind, false, 1);
                }
                if (!element.a(rs.q)) {
                    throw new RSIllegalArgumentException("Unsuported element type.");
                }
            }
            boolean compatMode = RenderScript.a() && Build.VERSION.SDK_INT < 19;

            long scriptId = rs.a(element.a(rs), compatMode);
            android.support.v8.renderscript.d scriptIntrinsicBlur = new android.support.v8.renderscript.d(scriptId, rs);
            scriptIntrinsicBlur.a = compatMode;
            scriptIntrinsicBlur.a(5.F);
            // 设置输入
            scriptIntrinsicBlur.b = allIn;
            if (scriptIntrinsicBlur.a) {
                long inputId = scriptIntrinsicBlur.a(allIn);
                scriptIntrinsicBlur.p.a(scriptIntrinsicBlur.a(scriptIntrinsicBlur.p), inputId, scriptIntrinsicBlur.a);
            } else {
                scriptIntrinsicBlur.p.a(scriptIntrinsicBlur.a(scriptIntrinsicBlur.p), allIn.a(scriptIntrinsicBlur.p), scriptIntrinsicBlur.a);
            }
            scriptIntrinsicBlur.a(radius);
            // 执行模糊并输出
            long outputId = allOut.a(scriptIntrinsicBlur.p);
            if (scriptIntrinsicBlur.a) {
                long emptyInputId = scriptIntrinsicBlur.a((Allocation) null);
                long compatOutputId = scriptIntrinsicBlur.a(allOut);
                scriptIntrinsicBlur.p.a(scriptIntrinsicBlur.a(scriptIntrinsicBlur.p), emptyInputId, compatOutputId, scriptIntrinsicBlur.a);
            } else {
                scriptIntrinsicBlur.p.a(scriptIntrinsicBlur.a(scriptIntrinsicBlur.p), 0L, outputId, scriptIntrinsicBlur.a);
            }
            allOut.p.f();

            // 校验 bitmap 格式与 Allocation 是否匹配
            Bitmap.Config config = dest.getConfig();
            if (config == null) {
                throw new RSIllegalArgumentException("Bitmap has an unsupported format for this operation");
            }
            switch (config) {
                case ALPHA_8:
                    if (allOut.a.h.c != Element.DataKind.PIXEL_A) {
                        throw new RSIllegalArgumentException("Allocation kind is " + allOut.a.h.c + ", type "
                                + allOut.a.h.b + " of " + allOut.a.h.a + " bytes, passed bitmap was " + config);
                    }
                    break;
                case ARGB_8888:
                    if (allOut.a.h.c != Element.DataKind.PIXEL_RGBA || allOut.a.h.a != 4) {
                        throw new RSIllegalArgumentException("Allocation kind is " + allOut.a.h.c + ", type "
                                + allOut.a.h.b + " of " + allOut.a.h.a + " bytes, passed bitmap was " + config);
                    }
                    break;
                case RGB_565:
                    if (allOut.a.h.c != Element.DataKind.PIXEL_RGB || allOut.a.h.a != 2) {
                        throw new RSIllegalArgumentException("Allocation kind is " + allOut.a.h.c + ", type "
                                + allOut.a.h.b + " of " + allOut.a.h.a + " bytes, passed bitmap was " + config);
                    }
                    break;
                case ARGB_4444:
                    if (allOut.a.h.c != Element.DataKind.PIXEL_RGBA || allOut.a.h.a != 2) {
                        throw new RSIllegalArgumentException("Allocation kind is " + allOut.a.h.c + ", type "
                                + allOut.a.h.b + " of " + allOut.a.h.a + " bytes, passed bitmap was " + config);
                    }
                    break;
                default:
                    break;
            }
            if (allOut.h != dest.getWidth() || allOut.i != dest.getHeight()) {
                throw new RSIllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
            }
            allOut.p.a(allOut.a(allOut.p), dest);

            // 销毁 RenderScript 上下文
            if (!rs.a) {
                rs.f();
                rs.c();
                if (rs.m != 0L) {
                    rs.e();
                    rs.d();
                    rs.m = 0L;
                }
                rs.nContextDeinitToClient(rs.k);
                rs.p.b = false;
                try {
                    rs.p.join();
                } catch (InterruptedException e) {}
                rs.b();
                rs.nDeviceDestroy(rs.j);
                if (rs.l != 0L) {
                    rs.nIncDeviceDestroy(rs.l);
                    rs.l = 0L;
                }
                rs.j = 0L;
            }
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
