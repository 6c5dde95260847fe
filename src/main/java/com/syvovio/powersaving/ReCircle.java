/*
 * Custom view that draws a progress ring starting at the top and sweeping clockwise by mPercent,
 * with a marker bitmap at the end of the arc. The constructor converts the dp constants to pixels
 * and fixes the ring's bounds and centre. onDraw draws the arc, and calBitmapCoordinate places the
 * marker.
 */
package com.syvovio.powersaving;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class ReCircle extends View {
    private static final String TAG = "ReCircle";

    private static final int CIRCLE_X = 180;
    private static final int CIRCLE_Y = 100;
    private static final int CIRCLE_IN_RADIUS = 90;
    private static final int CIRCLE_OUT_RADIUS = 95;
    private static final int CIRCLE_WIDTH = 5;

    private float mPercent;
    private RectF oval;
    private Bitmap mBitmap;
    private float mBitmapW;
    private float mBitmapH;

    private Paint mPaint = new Paint();
    private int mCircleInRadius;
    private float mCircleRadius;
    private int mCircle_width;
    private float[] mOffset;
    private int mCircle_cx;
    private int mCircle_cy;

    private float mScale;

    public ReCircle(Context context, AttributeSet attrs) {

        super(context, attrs);

        mPaint.setAntiAlias(true);
        mPaint.setDither(true); // 获取跟清晰的图像采样

        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        mScale = dm.density;

        // Uses half the screen width, not the view width, so the ring is centred only when the
        // view spans the screen.
        mCircle_cx = dm.widthPixels / 2;
        // Adding 0.5 before truncating rounds the dp-to-pixel result; for example, 100 dp at
        // density 1.5 gives 150.
        mCircle_cy = (int) (CIRCLE_Y * mScale + 0.5f);
        mCircleInRadius = (int) (CIRCLE_IN_RADIUS * mScale + 0.5f);
        mCircle_width = (int) (CIRCLE_WIDTH * mScale + 0.5f);
        // Radius to the middle of the stroke: at density 2, (90 + 2.5) * 2 = 185 pixels, so the
        // marker sits on the stroke's centre line.
        mCircleRadius = (float) ((CIRCLE_IN_RADIUS + CIRCLE_WIDTH / 2.0) * mScale);

        oval = new RectF(mCircle_cx - mCircleInRadius - mCircle_width / 2, mCircle_cy - mCircleInRadius
                - mCircle_width / 2, mCircle_cx + mCircleInRadius + mCircle_width / 2, mCircle_cy + mCircleInRadius
                + mCircle_width / 2);
        mBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.blink_point);

        mBitmapW = mBitmap.getWidth();
        mBitmapH = mBitmap.getHeight();

        mOffset = new float[2];
    }

    /**
     * Expects 0 to 100. It does not invalidate, so the caller must trigger a redraw.
     */
    public void setPercent(float percent) {
        mPercent = percent;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(0xE6FFFFFF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mCircle_width);

        // 270 degrees is the top in canvas coordinates, and the sweep is 3.6 degrees per percent;
        // for example, 25 gives 90.
        canvas.drawArc(oval, 270, (float) 360 * mPercent / 100, false, mPaint);

        mPaint.setColor(0xFFFFFFFF);
        calBitmapCoordinate(mOffset);
        canvas.drawBitmap(mBitmap, mCircle_cx + mOffset[0] - mBitmapW / 2.0f, mCircle_cy + mOffset[1] - mBitmapH / 2.0f, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void calBitmapCoordinate(float[] offset) {

        // Same end angle as the arc: 25 percent gives 360, which wraps to 0, the rightmost point.
        // Canvas y grows downward, so increasing angles move clockwise.
        float angle = mPercent * 360 / 100 + 270;
        if (angle >= 360) {
            angle -= 360;
        }
        double angle_PI = angle * Math.PI / 180;
        offset[0] = (float) (mCircleRadius * Math.cos(angle_PI));
        offset[1] = (float) (mCircleRadius * Math.sin(angle_PI));
    }
}
