/*
 * Draws two concentric white rings near the top of the screen and an icon near its top-right
 * corner, then turns touches into navigation. A tap that starts and ends inside the outer ring
 * opens BatteryInfoActivity. A release over the icon first asks the launcher to add a shortcut
 * when a given package is absent, then opens a web page through a view intent. All positions come
 * from display metrics in the constructor, so they follow the screen rather than the view's own
 * bounds.
 */
package com.syvovio.powersaving;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.syvovio.powersaving.view.BatteryInfoActivity;

public class Circle extends View {
	private SharedPreferences mPreference;
	private SharedPreferences.Editor mPrefEditor;
	private int spaceDay = 30;
	private float mScale;
	private static final int CIRCLE_X = 180;
	private static final int CIRCLE_Y = 100;
	private static final int CIRCLE_IN_RADIUS = 90;
	private static final int CIRCLE_OUT_RADIUS = 95;
	private static final int CIRCLE_WIDTH = 1;
	private Paint paint;
	private BitmapDrawable mshopIcon;
	private int mCircle_cx, mCircle_cy, mCircleOutRadius, mCircleInRadius,
			mCircle_width;
	private Float mshop_left;
	private float mshop_top;
	private boolean isDownInCircle = false;

	/**
	 * Converts the dp constants to pixels with rounding. On a density-2 screen the centre sits 200
	 * px down, the radii are 180 and 190 px and the stroke is 2 px. The icon sits 100 px left of
	 * the screen's right edge and 15 px down, unscaled.
	 */
	public Circle(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		paint = new Paint();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		mScale = dm.density;
		mCircle_cx = dm.widthPixels / 2;
		mCircle_cy = (int) (CIRCLE_Y * mScale + 0.5f);
		mCircleInRadius = (int) (CIRCLE_IN_RADIUS * mScale + 0.5f);
		mCircleOutRadius = (int) (CIRCLE_OUT_RADIUS * mScale + 0.5f);
		mCircle_width = (int) (CIRCLE_WIDTH * mScale + 0.5f);
		mshop_left = (float) (dm.widthPixels - 100);
		mshop_top = 15;
		mshopIcon = (BitmapDrawable) context.getResources().getDrawable(
				R.drawable.shopping);
	}

	private Context mContext;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);

		paint.setStrokeWidth(mCircle_width);
		canvas.drawCircle(mCircle_cx, mCircle_cy, mCircleOutRadius, paint);
		canvas.drawCircle(mCircle_cx, mCircle_cy, mCircleInRadius, paint);
		canvas.drawBitmap(mshopIcon.getBitmap(), mshop_left, mshop_top, paint);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		float pointX = event.getX();
		float pointY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Remembers whether the press began inside the ring, so a release only counts as a tap
			// if the press also started there.
			isDownInCircle = isInCircle(pointX, pointY);
			break;
		case MotionEvent.ACTION_MOVE:

			break;
		case MotionEvent.ACTION_UP:
			if (isDownInCircle && isInCircle(pointX, pointY)) {
				Intent intent = new Intent(mContext, BatteryInfoActivity.class);
				mContext.startActivity(intent);
			}
			// Cleared on every release so a later release cannot reuse this press; the icon check
			// below is independent of the ring check.
			isDownInCircle = false;
			if (isInBitmap(pointX, pointY)) {
				// The shortcut broadcast is sent only when that package is not installed; the page
				// is opened either way.
				if (!isAppExit(mContext, "com.syvovio.userhome")) {
					Log.d("PowerSaving", "create shortcut");
					addShortcut(mContext, "淘宝");
				}
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri
						.parse("https://ai.m.taobao.com/index.html?pid=YOUR_TAOBAO_PID");
				intent.setData(content_url);
				mContext.startActivity(intent);
			}

			Log.e("Circle",
					"pointX is " + pointX + " pointY is " + pointY
							+ isInBitmap(pointX, pointY));
			break;
		}
		// Returning true for every action keeps this view receiving the gesture; without consuming
		// ACTION_DOWN no ACTION_UP would arrive here.
		return true;
	}

	/**
	 * Any exception from the lookup, not only a missing package, is treated as not installed.
	 */
	private boolean isAppExit(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Uses one launcher's own install-shortcut action when its package exists and the generic
	 * launcher action otherwise. The broadcast carries the label, an icon resource and a view
	 * intent for a web address, with duplicates disallowed.
	 */
	private void addShortcut(Context context, String name) {
		Intent addShortcutIntent = null;
		if (isAppExit(context, "com.aliyun.homeshell")) {
			addShortcutIntent = new Intent(
					"com.aliyun.homeshell.action.INSTALL_SHORTCUT");
		} else {
			addShortcutIntent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
		}
		// 是否允许有重复的快捷方式
		addShortcutIntent.putExtra("duplicate", false);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		// 设置快捷方式的图标
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context,
				R.drawable.big_taobao);

		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		Intent targetIntent = new Intent();
		targetIntent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse("https://s.click.taobao.com/oB1P8bw");
		targetIntent.setData(content_url);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, targetIntent);

		context.sendBroadcast(addShortcutIntent);
	}

	/**
	 * Compares squared distances to avoid a square root. Only the outer radius is tested, so the
	 * whole disc, including the area inside the inner ring, counts as a hit.
	 */
	private boolean isInCircle(float pointX, float pointY) {
		boolean value = true;
		float out = (mCircle_cx - pointX) * (mCircle_cx - pointX)
				+ (mCircle_cy - pointY) * (mCircle_cy - pointY);
		if (out > mCircleOutRadius * mCircleOutRadius) {
			value = false;
		}
		return value;
	}

	/**
	 * The hit area is a circle around the bitmap's centre whose squared radius is height times
	 * width. For a 100 by 100 bitmap, any point within 100 px of the centre hits, a wider zone
	 * than the bitmap itself. The half sizes use integer division.
	 */
	private boolean isInBitmap(float pointX, float pointY) {
		boolean value = false;
		int bitmapHight = mshopIcon.getBitmap().getHeight();
		int bitmapWidth = mshopIcon.getBitmap().getWidth();
		float mrectangle_cx = mshop_left + bitmapWidth / 2;
		float mrectangle_cy = mshop_top + bitmapHight / 2;
		float distance = (mrectangle_cx - pointX) * (mrectangle_cx - pointX)
				+ (mrectangle_cy - pointY) * (mrectangle_cy - pointY);
		Log.e("Circle", "mshop_top is " + mshop_top + " mshop_left is "
				+ mshop_left);
		Log.e("Circle", "bitmapHight is " + bitmapHight + " bitmapWidth is "
				+ bitmapWidth);

		if (distance < bitmapHight * bitmapWidth) {
			value = true;
		}

		return value;
	}

	/**
	 * Reads the stored "boottime", which defaults to now and so gives zero elapsed time. Returns
	 * true once at least spaceDay whole hours have passed, and then also puts "startshopping" into
	 * the editor.
	 */
	private boolean isShowShoppingIcon() {

		Boolean value = true;
		mPreference = mContext.getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
		mPrefEditor = mPreference.edit();

		long current_time = System.currentTimeMillis();
		long boot_time = mPreference.getLong("boottime", current_time);

		long space_time = (current_time - boot_time) / 1000 / 60 / 60;
		if (space_time >= spaceDay) {
			mPrefEditor.putBoolean("startshopping", true);
		} else {
			value = false;
		}
		return value;
	}

	/**
	 * Unlike the two-argument overload, this one catches only NameNotFoundException and uses the
	 * view's stored context.
	 */
	private boolean isAppExit(String packageName) {
		PackageManager pm = mContext.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

}
