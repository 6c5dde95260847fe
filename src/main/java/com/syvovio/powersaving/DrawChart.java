/*
 * Draws a battery-level chart as a custom View, with percentage gridline labels on the Y axis,
 * hour labels on the X axis and a curve of points whose x is an hour from 0 to 24 and whose y is a
 * level from 0 to 100. A y of -1 marks an unrecorded sample: it breaks the curve, and the gap is
 * bridged by a straight line in a separate colour. onDraw must run drawTable before drawCurve,
 * because drawTable computes ChartWidth and ChartHeight, which the curve code scales by. The
 * single Paint is shared and reconfigured by every drawing method.
 */
package com.syvovio.powersaving;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawChart extends View{

	private static final String TAG = "DrawChart";

	// 坐标轴与 ChartView 边缘的间距，单位DP
	private int OFFSET_LEFT_DP = 25;
	private int OFFSET_TOP_DP = 20;
	private int OFFSET_RIGHT_DP = 17;
	private int OFFSET_BOTTOM_DP = 20;

	/**
	 * Label nudges in dp: X labels sit this far below the X axis, and Y labels end this far left
	 * of the Y axis and drop this much to centre on their gridline.
	 */
	private int OFFSET_X_DOWN_DP = 14;
	private int OFFSET_Y_LEFT_DP = 4;
	private int OFFSET_Y_DOWN_DP = 5;

	private int OFFSET_ADD_DP = 15;

	private float STROKE_XY_DP = 0.6f;
	private float STROKE_CURVE_DP = 1.5f;

	// 坐标轴与 ChartView 边缘的间距,单位PX
	private int mOffsetLeft;
	private int mOffsetTop;
	private int mOffsetRight;
	private int mOffsetBottom;

	private int mOffsetDownX;
	private int mOffsetLeftY;
	private int mOffsetDownY;

	private int mOffsetAdd;

	private int mStrokeXY;
	private int mStrokeCurve;

	/**
	 * The plot area is split into 6 columns and 5 rows for label placement; all four values are
	 * recomputed on every draw from the canvas size.
	 */
	private float CellWidth, CellHeight;
	private int ChartWidth, ChartHeight;
	private float mScale;

	/**
	 * Pixels per hour and per percent, set in drawCurve and reused by drawNullCurve.
	 */
	float NumX, NumY;

	private Paint paint = new Paint();
	private Path mPath = new Path();
	/**
	 * Must be non-empty when drawn, because drawCurve reads index 0 unconditionally.
	 */
	private List<Point> plist;

	public DrawChart(Context context) {
		super(context);
		mScale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 25 dp at density 1.5
		// gives 37.5 + 0.5 = 38.
		mOffsetLeft = (int) (OFFSET_LEFT_DP * mScale + 0.5f);
		mOffsetTop =  (int) (OFFSET_TOP_DP * mScale + 0.5f);
		mOffsetRight =  (int) (OFFSET_RIGHT_DP * mScale + 0.5f);
		mOffsetBottom = (int) (OFFSET_BOTTOM_DP * mScale + 0.5f);
		mOffsetDownX = (int) (OFFSET_X_DOWN_DP * mScale + 0.5f);
		mOffsetLeftY = (int) (OFFSET_Y_LEFT_DP * mScale + 0.5f);
		mOffsetDownY = (int) (OFFSET_Y_DOWN_DP * mScale + 0.5f);
		mOffsetAdd = (int) (OFFSET_ADD_DP * mScale + 0.5f);
		
		mStrokeXY = (int) (STROKE_XY_DP * mScale + 0.5f);
		mStrokeCurve = (int) (STROKE_CURVE_DP * mScale + 0.5f);

		Log.e(TAG, "mScale:" + mScale);
	}


	/**
	 * Only stores the reference; the new data shows up on the next draw, which this method does
	 * not request.
	 */
	public void setChartList(ArrayList<Point> list) {
		this.plist = list;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawTable(canvas);

		if (plist != null)
			drawCurve(canvas);
	}


	private void drawTable(Canvas canvas) {
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.battery_info_text_color));
		paint.setTextSize(11.5f * mScale);
		paint.setStrokeWidth(mStrokeXY);
		paint.setStyle(Style.FILL);

		ChartWidth = canvas.getWidth() - mOffsetLeft - mOffsetRight;
		ChartHeight = canvas.getHeight() - mOffsetTop - mOffsetBottom;


		CellWidth = (float) (ChartWidth * 1.0 / 6);
		CellHeight = (float) (ChartHeight * 1.0 / 5);


		Rect rect = new Rect(mOffsetLeft, mOffsetTop, ChartWidth + mOffsetLeft, ChartHeight
				+ mOffsetTop);

		// XY轴
		canvas.drawLine(mOffsetLeft, mOffsetTop - mOffsetAdd, mOffsetLeft, ChartHeight
				+ mOffsetTop, paint);

		// Both axes overshoot the plot by mOffsetAdd: the Y axis starts above the top edge, and
		// this X axis runs past the right edge.
		canvas.drawLine(mOffsetLeft, mOffsetTop + ChartHeight, ChartWidth + mOffsetLeft + mOffsetAdd, ChartHeight
						+ mOffsetTop, paint);

		paint.setTextAlign(Align.RIGHT);
		// Labels 100 down to 20 in steps of 20: i = 5 puts "100" on the top edge, and i = 1 puts
		// "20" four rows down; 0 is left unlabelled.
		for (int i = 5; i >= 1; i--) {
			String string = (i * 20) + "";
			canvas.drawText(string, (float) mOffsetLeft - mOffsetLeftY, mOffsetTop + mOffsetDownY
					+ (CellHeight * (5 - i)), paint);
		}

		paint.setTextAlign(Align.CENTER);
		// Seven labels, 0:00 to 24:00, one every 4 hours, since 24 hours span 6 columns.
		for (int i = 0; i <= 6; i++) {
			String string = (i * 4) + ":00";
			canvas.drawText(string, mOffsetLeft + CellWidth * i, mOffsetTop + ChartHeight + mOffsetDownX, paint);
		}
	}


	private void drawCurve(Canvas canvas) {
		int tempNullFirstIndex;
		int tempNullLastIndex;
		int tempLastX;
		int tempLastY;

		// 画曲线
		paint.setStrokeWidth(mStrokeCurve);
		paint.setAntiAlias(true);
		PathEffect effects = new CornerPathEffect(10 * mScale); //设置图形相交处的转角程度  
		paint.setPathEffect(effects); 
		paint.setStyle(Style.STROKE);

		mPath.reset();

		// E.g. a 480 px wide and 200 px tall plot gives 20 px per hour and 2 px per percent, so
		// the point (6, 50) lands 120 px right and 100 px up from the origin.
		NumX = (ChartWidth / (float) 24.0);
		NumY = (ChartHeight / (float) 100.0);

		tempNullFirstIndex = -1;
		tempNullLastIndex = -1;
		tempLastX = -1;
		tempLastY = -1;
		// A leading unrecorded sample opens a gap at index 0 instead of starting the path.
		if (plist.get(0).y == -1) {
			tempNullFirstIndex = 0;
			tempNullLastIndex = 0;
		} else {
			tempLastX = plist.get(0).x;
			tempLastY = plist.get(0).y;
			mPath.moveTo(mOffsetLeft + tempLastX * NumX, mOffsetTop + ChartHeight
					- tempLastY * NumY);
		}

		int size = plist.size();
		for (int i = 1; i < size; i++) {
			int tempX;
			int tempY;
			int tempPreY;
			tempX = plist.get(i).x;
			tempY = plist.get(i).y;
			tempPreY = plist.get(i - 1).y;
			if (tempY != -1) {
				tempLastX = tempX;
				tempLastY = tempY;
				if (tempPreY != -1) {
					mPath.lineTo(mOffsetLeft + tempX * NumX, mOffsetTop + ChartHeight - tempY
							* NumY);
				} else {
					// The first recorded point after a gap starts a new subpath, so the curve is
					// not joined across the gap; drawNullCurve draws the bridge instead.
					mPath.moveTo(mOffsetLeft + tempX * NumX, mOffsetTop + ChartHeight - tempY
							* NumY);
					drawNullCurve(canvas, tempNullFirstIndex, tempNullLastIndex);
					tempNullFirstIndex = -1;
					tempNullLastIndex = -1;
				}
			} else {
				// Only the first and last indexes of a run of -1 samples are kept.
				if (tempNullFirstIndex == -1) {
					// 记录未采样开始的 X 轴的索引
					tempNullFirstIndex = i;
					tempNullLastIndex = i;
				} else {
					// 一直在记录未采样结束时 X 轴的索引(Y 坐标为 -1)
					tempNullLastIndex = i;
				}
			}
		}
		// False only when no sample had a recorded level, in which case no curve is drawn.
		if (tempLastY != -1) {
			paint.setColor(getResources().getColor(R.color.YunOS_green));
			// This tiny extra segment gives the final subpath a length, so a recorded point that
			// stands alone after a gap still leaves a visible mark.
			mPath.lineTo((float) (mOffsetLeft + tempLastX * NumX + 0.1), mOffsetTop + ChartHeight
					- tempLastY * NumY);
			canvas.drawPath(mPath, paint);
		}
        // Clears the corner effect so it does not carry over to the axes and labels on the next
        // draw.
        paint.setPathEffect(null);
	}


	private void drawNullCurve(Canvas canvas, int tempNullFirstIndex, int tempNullLastIndex) {
		int tempNextX;
		int tempNextY;
		int tempPreX;
		int tempPreY;

		// A gap that starts at index 0 is bridged from the origin (0, 0).
		if (tempNullFirstIndex == 0) {
			tempPreX = 0;
			tempPreY = 0;
		} else {
			tempPreX = plist.get(tempNullFirstIndex - 1).x;
			tempPreY = plist.get(tempNullFirstIndex - 1).y;
		}
		// The bridge ends at the first sample after the gap; index 24 is treated as the last one.
		if (tempNullLastIndex != 24) {
			tempNextX = plist.get(tempNullLastIndex + 1).x;
			tempNextY = plist.get(tempNullLastIndex + 1).y;
			paint.setColor(getResources().getColor(R.color.battery_info_not_recorded_color));
			paint.setStrokeWidth(1.5f * mScale);
			paint.setAntiAlias(true);
			canvas.drawLine(mOffsetLeft + tempPreX * NumX, (float)( mOffsetTop + ChartHeight - tempPreY * NumY), mOffsetLeft + tempNextX * NumX,
					mOffsetTop + ChartHeight - tempNextY * NumY, paint);
		}
	}
}
