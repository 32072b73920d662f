/*
 * Draws a rounded bar whose two sides split the width by percent, by sliding a wide pre-rendered
 * background under the bar. On each size change the nine-patch is drawn into a bitmap twice the
 * view width plus a middle piece and set as a clamped shader. The percent becomes a horizontal
 * shader offset, so only part of the bitmap shows through the view. Subclasses read percent,
 * viewWidth, viewHeight, offsetX and middleWidth to draw on top.
 */
package com.velvoto.estel.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.velvoto.estel.R;

public class VoteProgressBar extends View {
    private final Paint paint = new Paint();
    private RectF rect = new RectF();
    /**
     * The resource must be a nine-patch, since init casts it.
     */
    private NinePatchDrawable background;

    /**
     * 0.5 shows both sides at equal width.
     */
    protected float percent = 0.5f;
    protected int viewWidth;
    protected int viewHeight;
    protected float offsetX;

    private Matrix shaderMatrix = new Matrix();
    protected int middleWidth;
    private float radius;

    public VoteProgressBar(Context context) {
        super(context);
        init(context);
    }

    public VoteProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VoteProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        background = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.bg_vote_progress);
        middleWidth = context.getResources().getDimensionPixelSize(R.dimen.vote_middle_width);
        paint.setAntiAlias(true);
    }

    public void setPercent(float percent) {
        updatePercent(percent, true);
    }

    /**
     * Until the size is known the offset is not computed; onSizeChanged calls this again so a
     * percent set earlier still applies.
     */
    private void updatePercent(float percent, boolean invalidate) {
        this.percent = percent;

        if (viewWidth > 0 && viewHeight > 0) {
            // For example, width 300 and middle 20: percent 1 gives 0, percent 0.5 gives -160 and
            // percent 0 gives -320, which shows the last 300 px of the 620 px bitmap.
            offsetX = -(viewWidth + middleWidth) * (1 - this.percent);
            shaderMatrix.setTranslate(offsetX, 0);

            if (invalidate) {
                invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
        // Half the height as corner radius makes the ends fully round.
        radius = viewHeight / 2f;
        rect.set(0, 0, w, h);

        background.setBounds(0, 0, viewWidth * 2 + middleWidth, viewHeight);
        // Rebuilt on every size change; the bitmap width matches the stretched nine-patch.
        Bitmap bitmap = Bitmap.createBitmap(viewWidth * 2 + middleWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);
        background.draw(bitmapCanvas);

        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        // Passes false so no invalidate is requested from inside this size change.
        updatePercent(percent, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Applied on each draw so the latest offset moves the bitmap under the fixed rounded
        // rectangle.
        paint.getShader().setLocalMatrix(shaderMatrix);

        canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
