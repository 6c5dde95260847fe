/*
 * A GridView whose cells can be dragged. When mLongClickRunnable runs with actionMove set, the
 * source cell is hidden and a bitmap copy floats in a WindowManager overlay. Each time the pointer
 * crosses another cell, the old and new positions go to OnChanageListener and the hidden slot
 * follows the pointer. A self-rescheduling Handler task scrolls while the pointer is past a
 * border. Both runnables share the drag fields (mDragPosition, moveX/moveY, the offsets). delesql
 * blanks one provider row by id.
 */
package com.syvovio.powersaving;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressLint("NewApi")
public class DragGridView extends GridView {

	private static final String TAG = "draggirdview";
	private static final Uri CONTENT_URI = Uri.parse("content://com.syvovio.powersaving.SystemAppProvider/SYSTEMAPP");
	public static boolean canScroll = true;
	private Float height;
	private float x;
	private float y;
	private boolean actionMove;
	private Vibrator mVibrator;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowLayoutParams;
	private Bitmap mDragBitmap;
	private int mDragPosition;
	private int mDownX;
	private int mDownY;
	private int moveX;
	private int moveY;
	private int mPoint2ItemLeft;
	private int mPoint2ItemTop;
	private int mOffset2Left;
	private int mOffset2Top;
	private int mStatusHeight;
	private int mDownScrollBorder;
	private int mUpScrollBorder;
	private static final int speed = 80;
	private long dragResponseMS = 500;
	private View mStartDragItemView = null;
	private ImageView mDragImageView;
	private ContentResolver cr;
	private ContentValues ct;
	private Handler mHandler = new Handler();
	private OnChanageListener onChanageListener;
	private Float width;
	private TextView textadd;
	private boolean bonDragIten;

	/**
	 * Acts only if actionMove is set and a cell is selected. It stops parents from intercepting
	 * touches, vibrates for 50 ms, hides the source cell and adds the floating image. mDragBitmap
	 * and mDownX/mDownY must already hold the cell snapshot and the press point.
	 */
	private Runnable mLongClickRunnable = new Runnable() {

		@Override
		public void run() {
			if (actionMove) {
				getParent().requestDisallowInterceptTouchEvent(true);
				if (mDragPosition == -1) {
					return;
				} else {
					mVibrator.vibrate(50);
					mStartDragItemView.setVisibility(View.INVISIBLE);// 隐藏该item
					mStartDragItemView.setBackgroundColor(0x00FFFFFF);
					createDragImage(mDragBitmap, mDownX, mDownY);
				}

			}

		}
	};

	private Runnable mScrollRunnable = new Runnable() {

		@Override
		public void run() {
			int scrollY;
			// A pointer past mUpScrollBorder gives a step of -80, and one past mDownScrollBorder
			// gives +80; either case reposts this task every 25 ms. Between the borders the task
			// stops repeating.
			if (moveY > mUpScrollBorder) {
				scrollY = -speed;
				mHandler.postDelayed(mScrollRunnable, 25);
			} else if (moveY < mDownScrollBorder) {
				scrollY = speed;
				mHandler.postDelayed(mScrollRunnable, 25);
			} else {
				scrollY = 0;
				mHandler.removeCallbacks(mScrollRunnable);
			}
			if (mDragPosition != -1) {

				// Re-checks for a swap, then scrolls so the dragged cell's top shifts by the
				// chosen step; a cell scrolled out of view gives null and no scroll.
				onSwapItem(moveX, moveY);
				View view = getChildAt(mDragPosition - getFirstVisiblePosition());
				if (view != null) {
					smoothScrollToPositionFromTop(mDragPosition, view.getTop() + scrollY);
					return;
				}
			}
		}
	};

	/**
	 * Chains through the two-argument constructor, which creates ct; delesql needs cr and ct, so
	 * it relies on the one- or two-argument constructor.
	 */
	public DragGridView(Context context) {
		this(context, null);
		cr = context.getContentResolver();
	}

	public DragGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		cr = context.getContentResolver();
		ct = new ContentValues();
	}

	/**
	 * getStatusHeight casts the context to Activity, so this view must be created with an Activity
	 * context.
	 */
	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		getScreenSize();
		mStatusHeight = getStatusHeight(context);

		bonDragIten = false;
	}

	public void setDragResponseMS(long dragResponseMS) {
		this.dragResponseMS = dragResponseMS;
	}

	public void cancelLongClickEvernt() {
		mHandler.removeCallbacks(mLongClickRunnable);
	}

	/**
	 * Edges count as inside; the point must be in the parent's coordinates, since getLeft and
	 * getTop are parent-relative.
	 */
	private boolean isTouchInItem(View dragView, int x, int y) {
		int leftOffset = dragView.getLeft();
		int topOffset = dragView.getTop();
		if (x < leftOffset || x > leftOffset + dragView.getWidth()) {
			return false;
		}
		if (y < topOffset || y > topOffset + dragView.getHeight()) {
			return false;
		}
		return true;
	}

	/**
	 * The overlay is neither focusable nor touchable, so touches keep reaching the grid. x and y
	 * place the image so the grab point stays under the finger, corrected for the grid's screen
	 * offset and the status bar.
	 */
	private void createDragImage(Bitmap bitmap, int downX, int downY) {
		mWindowLayoutParams = new WindowManager.LayoutParams();
		mWindowLayoutParams.format = PixelFormat.TRANSLUCENT; // 图片之外的其他地方透明
		mWindowLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mWindowLayoutParams.x = downX - mPoint2ItemLeft + mOffset2Left;
		mWindowLayoutParams.y = downY - mPoint2ItemTop - mOffset2Top - mStatusHeight;
		mWindowLayoutParams.alpha = 1;
		mWindowLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		mDragImageView = new ImageView(getContext());
		mDragImageView.setImageBitmap(bitmap);
		mWindowManager.addView(mDragImageView, mWindowLayoutParams);
	}

	private void removeDragImage() {
		if (mDragImageView != null) {
			mWindowManager.removeView(mDragImageView);
			// Clearing the reference makes a second call do nothing instead of removing the view
			// twice.
			mDragImageView = null;
		}
	}

	private void onDragItem(int moveX, int moveY) {
		mWindowLayoutParams.x = moveX - mPoint2ItemLeft + mOffset2Left;
		mWindowLayoutParams.y = moveY - mPoint2ItemTop + mOffset2Top - mStatusHeight;
		mWindowManager.updateViewLayout(mDragImageView, mWindowLayoutParams); // 更新镜像的位置
		onSwapItem(moveX, moveY);
	}

	private int curnull = 0;

	private void onSwapItem(int moveX, int moveY) {
		// Position 11 is never a swap target. -1 (a point between cells) or the current position
		// also leaves the state unchanged.
		int tempPosition = pointToPosition(moveX, moveY);
		if (tempPosition == 11)
			return;
		if (mDragPosition != -1 && tempPosition != mDragPosition && tempPosition != -1) {
			// The new cell is hidden and the old one shown before the listener is told. For
			// example, dragging from 2 over 5 reports onChange(2, 5), and 5 becomes the drag
			// position.
			getChildAt(tempPosition - getFirstVisiblePosition()).setVisibility(View.INVISIBLE);
			getChildAt(mDragPosition - getFirstVisiblePosition()).setVisibility(View.VISIBLE);
			if (onChanageListener != null) {
				onChanageListener.onChange(mDragPosition, tempPosition);
			}
			mDragPosition = tempPosition;
			bonDragIten = true;
		}
	}

	// 拖动停止
	private void onStopDrag() {
		// Shows the cell at the final position again and removes the overlay; nothing happens when
		// no cell is being dragged.
		if (mDragPosition != -1) {
			getChildAt(mDragPosition - getFirstVisiblePosition()).setVisibility(View.VISIBLE);
			removeDragImage();
		}
	}

	private static int getStatusHeight(Context context) {
		int statusHeight = 0;
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// Takes the top of the decor view's visible frame. If it is 0, reflection reads the
		// internal status_bar_height dimension instead, and 0 is returned if that fails too.
		statusHeight = frame.top;
		if (statusHeight == 0) {
			try {
				Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
				Object dimens = dimenClass.newInstance();
				int height = Integer.parseInt(dimenClass.getField("status_bar_height").get(dimens).toString());
				statusHeight = context.getResources().getDimensionPixelSize(height);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusHeight;
	}

	public void setOnChangeListener(OnChanageListener onChanageListener) {
		this.onChanageListener = onChanageListener;
	}

	public void getScreenSize() {
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// Full size of the default display in pixels, read once at construction and used by
		// IsOnScreen.
		width = (float) wm.getDefaultDisplay().getWidth();
		height = (float) wm.getDefaultDisplay().getHeight();
	}

	/**
	 * Keeps a 5% margin on each side. With width 1000 and height 2000, the result is true only for
	 * x from 50 to 950 and y from 100 to 1900.
	 */
	public Boolean IsOnScreen(float x, float y) {

		if (x < width * 0.05)
			return false;
		if (x > width - width * 0.05)
			return false;
		if (y < height * 0.05)
			return false;
		if (y > height - height * 0.05)
			return false;
		return true;

	}

	public interface OnChanageListener {
		public void onChange(int from, int to);
	}

	/**
	 * Blanks three columns in the row whose _id equals fromnum. The same ContentValues is reused
	 * across calls, and an absent id matches no row.
	 */
	public void delesql(int fromnum) {
		ct.put("PKGNAME", "");
		ct.put("APPLABLE", "");
		ct.put("APPICON", "");
		cr.update(CONTENT_URI, ct, "_id=" + fromnum, null);
	}
}
