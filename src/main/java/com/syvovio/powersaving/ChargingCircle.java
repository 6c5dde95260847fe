/*
 * Draws a stroked progress ring whose sweep follows a percentage. iniCircle must run before the
 * first draw, because it sizes the arc bounds and sets up the paint that onDraw uses.
 */
package com.syvovio.powersaving;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ChargingCircle extends View {
	private RectF oval = new RectF();
	private Paint mPaint = new Paint();
	/**
	 * Stroke thickness as a fraction of the box width; a 226-pixel-wide box gets a 34-pixel
	 * stroke.
	 */
	private float mScale = 0.15044248f;
	private float mRadius;
	private float mStrokeWidth;
	private float mPercent;
	private float c_x;
	private float c_y;
	public Boolean mMode = false;
	
	public ChargingCircle(Context context) {
		super(context);

	}

	public void iniCircle(int left, int top, int right, int bottom, boolean isBlue) {
		mStrokeWidth = mScale * (right - left);
		// The stroke is subtracted so the stroke, which is centred on the path, stays inside the
		// box: width 226 gives radius (226-34)/2 = 96.
		mRadius = (right - left-mStrokeWidth)/2;
		c_x = left + (right - left) / 2.0f;
		c_y = top + (bottom - top) / 2.0f;
		oval.left = c_x - mRadius - 1;
		oval.top = c_y - mRadius - 1;
		oval.right = c_x + mRadius + 1;
		oval.bottom = c_y + mRadius + 1;
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setDither(true);
		if (isBlue) {
			mPaint.setColor(getResources().getColor(R.color.main_blue));
		} else {
			mPaint.setColor(getResources().getColor(R.color.YunOS_green));
		}
		mPaint.setStyle(Paint.Style.STROKE);
	}
	public void setPercent(float f){
		mPercent = f;
	}
	public void setMode(Boolean b){
		mMode = b;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// Starts at 270 degrees (the top) and sweeps clockwise in proportion to mPercent, so 50
		// gives a 180-degree arc.
		canvas.drawArc(oval, 270, 360*mPercent/100, false, mPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
