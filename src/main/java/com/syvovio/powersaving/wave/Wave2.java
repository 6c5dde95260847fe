/*
 * Draws two translucent sine-wave layers over a filled block, and the height of both follows the
 * public percent field. initializeWaveSize turns 1–3 codes into an amplitude, a length multiple
 * and a per-frame phase step. startWave then turns the view width into omega on a window-focus
 * gain. While the window is visible, RefreshProgressRunnable rebuilds both paths and invalidates
 * about every 32 ms, and each rebuild advances both phase offsets so the layers drift. onDraw
 * paints only when waveInstanceName is 1, using bounds scaled from batcon_left and batcon_width.
 */
package com.syvovio.powersaving.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.syvovio.powersaving.R;

import java.util.HashMap;

public class Wave2 extends View {

	/**
	 * Fill level that onDraw and calculatePath expect in 0–100: 100 puts the surface at
	 * batcon_width*11/151, and each point lower moves it 1.9 pixels down (190 for 0). It also
	 * picks the colour band in initializePainters.
	 */
	public int percent;

	private int mAboveWaveColor;

	private int mBlowWaveColor;

	public RefreshProgressRunnable mRefreshProgressRunnable;

	/**
	 * Amplitudes in pixels, chosen by the height code given to initializeWaveSize.
	 */
	private final int WAVE_HEIGHT_LARGE = 16;
	private final int WAVE_HEIGHT_MIDDLE = 8;
	private final int WAVE_HEIGHT_LITTLE = 5;

	private final float WAVE_LENGTH_MULTIPLE_LARGE = 1.5f;
	private final float WAVE_LENGTH_MULTIPLE_MIDDLE = 1f;
	private final float WAVE_LENGTH_MULTIPLE_LITTLE = 0.5f;

	/**
	 * Radians added to both phase offsets on every calculatePath call.
	 */
	private final float WAVE_HZ_FAST = 0.13f;
	private final float WAVE_HZ_NORMAL = 0.09f;
	private final float WAVE_HZ_SLOW = 0.05f;

	public final int DEFAULT_ABOVE_WAVE_ALPHA = 127;
	public final int DEFAULT_BLOW_WAVE_ALPHA = 64;

	/**
	 * Horizontal pixel step between consecutive path points.
	 */
	public final float X_SPACE = 5;
	private final double PI2 = 2 * Math.PI;

	private float mWaveHz;

	private float mWaveLength;
	/**
	 * initializeWaveSize starts this at 0.4 times the amplitude, while mAboveOffset starts at 0,
	 * so the two layers begin out of phase.
	 */
	public float mBlowOffset;
	public float mAboveOffset;

	public int mWaveHeight;

	private float mWaveMultiple;

	public int mWaveToTop;

	private float mXStart;
	private float mYStart;
	private float mXEnd;
	private float mYEnd;
	/**
	 * Stays 0 until startWave sets it to 2π divided by the wave length. While it is 0 the sine
	 * term is constant, so each layer is a flat line.
	 */
	public double omega;


	private final int DEFAULT_ABOVE_WAVE_COLOR_GRE = 0x01CC99;
	private final int DEFAULT_ABOVE_WAVE_COLOR_ORG = 0xF38F00;
	private final int DEFAULT_ABOVE_WAVE_COLOR_RED = 0xD12D2A;

	private final int DEFAULT_BLOW_WAVE_COLOR_GRE = 0x01CC99;
	private final int DEFAULT_BLOW_WAVE_COLOR_ORG = 0xF38F00;
	private final int DEFAULT_BLOW_WAVE_COLOR_RED = 0xD12D2A;


	public Path mAboveWavePath;
	public Path mBlowWavePath;
	public Paint mAboveWavePaint;

	public Paint mBlowWavePaint;

	private HashMap<String, Float> wavexy_mod;
	public int waveInstanceName;
	/**
	 * Pixel bounds used by instance 1; vertical positions are batcon_width scaled by n/151.
	 */
	public int batcon_left;
	public int batcon_width;

	public Wave2(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.waveViewStyle);
	}


	public Wave2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mAboveWavePath = new Path();
		mBlowWavePath = new Path();
		mAboveWavePaint = new Paint();
		mBlowWavePaint = new Paint();
		wavexy_mod = new HashMap<String, Float>();

		mAboveOffset = 0f;
		// With instance 0, onDraw paints nothing and calculatePath takes the getXY branch.
		setWaveInstanceName(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getWaveInstanceName() == 1) {
			super.onDraw(canvas);
			// Runs on every frame so the colour keeps up with changes to percent.
			initializePainters();
			// For example, batcon_width 151 clips x from batcon_left to 150 and y from 12 to 226.
			canvas.clipRect(batcon_left, batcon_width * 12 / 151, batcon_width* 150 / 151, batcon_width * 226 / 151);
			canvas.drawPath(mBlowWavePath, mBlowWavePaint);
			canvas.drawPath(mAboveWavePath, mAboveWavePaint);
			// Fills from the wave baseline down to the bottom. It is drawn with both paints, so
			// the block gets the two alphas layered just as the waves do.
			canvas.drawRect(batcon_left, batcon_width * 11 / 151 + (100 - percent) * 190 / 100, batcon_width * 149 / 151, batcon_width* 226 / 151, mAboveWavePaint);
			canvas.drawRect(batcon_left, batcon_width * 11 / 151 + (100 - percent) * 190 / 100, batcon_width * 149 / 151, batcon_width* 226 / 151, mBlowWavePaint);
		}

	}

	public void setWaveInstanceName(int waveInstance) {
		waveInstanceName = waveInstance;
	}

	public void setAboveWaveColor(int aboveWaveColor) {
		mAboveWaveColor = aboveWaveColor;
	}

	public void setBlowWaveColor(int blowWaveColor) {
		mBlowWaveColor = blowWaveColor;
	}

	public int getWaveInstanceName() {
		return waveInstanceName;
	}

	public Paint getAboveWavePaint() {
		return mAboveWavePaint;
	}

	public Paint getBlowWavePaint() {
		return mBlowWavePaint;
	}

	/**
	 * Each code outside 1–3 yields 0. A zero multiple leaves mWaveLength at 0, so startWave is
	 * tried again on every focus gain.
	 */
	public void initializeWaveSize(int length, int height, int hz) {
		mWaveMultiple = getWaveMultiple(length);
		mWaveHeight = getWaveHeight(height);
		mWaveHz = getWaveHz(hz);
		mBlowOffset = mWaveHeight * 0.4f;
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void initializePainters() {
		// Below 20 uses the RED constants, 20–49 the ORG constants, and 50 or more the GRE
		// constants.
		if (percent < 20) {
			setAboveWaveColor(DEFAULT_ABOVE_WAVE_COLOR_RED);
			setBlowWaveColor(DEFAULT_BLOW_WAVE_COLOR_RED);
		} else if (percent < 50 && percent >= 20) {
			setAboveWaveColor(DEFAULT_ABOVE_WAVE_COLOR_ORG);
			setBlowWaveColor(DEFAULT_BLOW_WAVE_COLOR_ORG);
		} else {
			setAboveWaveColor(DEFAULT_ABOVE_WAVE_COLOR_GRE);
			setBlowWaveColor(DEFAULT_BLOW_WAVE_COLOR_GRE);
		}
		mAboveWavePaint.setColor(mAboveWaveColor);
		// Must follow setColor, which replaces the alpha. The colour constants carry no alpha
		// byte, so without this they would be fully transparent.
		mAboveWavePaint.setAlpha(DEFAULT_ABOVE_WAVE_ALPHA);
		mAboveWavePaint.setStyle(Paint.Style.FILL);
		mAboveWavePaint.setAntiAlias(true);

		mBlowWavePaint.setColor(mBlowWaveColor);
		mBlowWavePaint.setAlpha(DEFAULT_BLOW_WAVE_ALPHA);
		mBlowWavePaint.setStyle(Paint.Style.FILL);
		mBlowWavePaint.setAntiAlias(true);

	}

	private float getWaveMultiple(int length) {
		float waveMultiple = 0;
		switch (length) {
		case 1:
			waveMultiple = WAVE_LENGTH_MULTIPLE_LARGE;
			break;
		case 2:
			waveMultiple = WAVE_LENGTH_MULTIPLE_MIDDLE;
			break;
		case 3:
			waveMultiple = WAVE_LENGTH_MULTIPLE_LITTLE;
			break;
		default:
			break;
		}
		return waveMultiple;
	}

	private int getWaveHeight(int Height) {
		int height = 0;
		switch (Height) {
		case 1:
			height = WAVE_HEIGHT_LARGE;
			break;
		case 2:
			height = WAVE_HEIGHT_MIDDLE;
			break;
		case 3:
			height = WAVE_HEIGHT_LITTLE;
			break;
		default:
			break;
		}
		return height;
	}

	private float getWaveHz(int hz) {
		float progress = 0;
		switch (hz) {
		case 1:
			progress = WAVE_HZ_FAST;
			break;
		case 2:
			progress = WAVE_HZ_NORMAL;
			break;
		case 3:
			progress = WAVE_HZ_SLOW;
			break;
		default:
			break;
		}
		return progress;

	}

	private void getXY(int pent) {
		if (getWaveInstanceName() == 1) {
			mXStart = 100;
			mXEnd = 200;
			mYStart = 200;
			mYEnd = 200;
		} else if (wavexy_mod.containsKey(pent + "xs")) {
			// Keys are the percent followed by a suffix, such as "50xs". Without an entry for the
			// percent the coordinates stay as they are.
			mXStart = wavexy_mod.get(pent + "xs");
			mXEnd = wavexy_mod.get(pent + "xe");
			mYStart = wavexy_mod.get(pent + "ys");
			mYEnd = wavexy_mod.get(pent + "ye");
		}

	}

	public void calculatePath() {
		if (getWaveInstanceName() == 1) {
			mXStart = batcon_left;
			mXEnd = batcon_width * 150 / 151 ;
			// Example: batcon_width 151 and percent 50 give 11 + 50*190/100 = 106.
			mYStart = batcon_width * 11 / 151 + (100 - percent) * 190 / 100;
			mYEnd = mYStart;

			mAboveWavePath.reset();
			mBlowWavePath.reset();
			getWaveOffset();
			mAboveWavePath.moveTo(mXStart, mYStart);
			float x = mXStart;
			double y = 0d;
			while (x <= mXEnd) {
				// The sine is shifted up by one amplitude, so the curve runs from mYStart-2h to
				// mYStart. With h = 8 that is mYStart-16 to mYStart.
				y = mYStart - mWaveHeight + mWaveHeight
						* Math.sin(omega * x + mAboveOffset);
				mAboveWavePath.lineTo(x, (float) y);
				x += X_SPACE;
			}
			// Stepping by X_SPACE can stop short of mXEnd, so the path is finished exactly at the
			// end point.
			mAboveWavePath.lineTo(mXEnd, mYEnd);

			mBlowWavePath.moveTo(mXStart, mYStart);
			x = mXStart;
			while (x <= mXEnd) {
				y = mYStart - mWaveHeight + mWaveHeight
						* Math.sin(omega * x + mBlowOffset);
				mBlowWavePath.lineTo(x, (float) y);
				x += X_SPACE;
			}
			mBlowWavePath.lineTo(mXEnd, mYEnd);
		} else {
			// With no map entry for percent, the previous coordinates are kept (0 at first).
			getXY(percent);

			mAboveWavePath.reset();
			mBlowWavePath.reset();
			getWaveOffset();
			mAboveWavePath.moveTo(mXStart, mYStart);
			float x = mXStart;
			double y = 0d;
			while (x <= mXEnd) {
				y = mYStart - mWaveHeight + mWaveHeight
						* Math.sin(omega * x + mAboveOffset);
				mAboveWavePath.lineTo(x, (float) y);
				x += X_SPACE;
			}
			mAboveWavePath.lineTo(mXEnd, mYEnd);

			mBlowWavePath.moveTo(mXStart, mYStart);
			x = mXStart;
			while (x <= mXEnd) {
				y = mYStart - mWaveHeight + mWaveHeight
						* Math.sin(omega * x + mBlowOffset);
				mBlowWavePath.lineTo(x, (float) y);
				x += X_SPACE;
			}
			mBlowWavePath.lineTo(mXEnd, mYEnd);

		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// GONE and INVISIBLE stop the animation. Any other visibility removes the old runnable
		// before posting a new one, so two refresh loops never run at once.
		if (View.GONE == visibility) {
			removeCallbacks(mRefreshProgressRunnable);
		} else if (View.INVISIBLE == visibility) {
			removeCallbacks(mRefreshProgressRunnable);
		} else {
			removeCallbacks(mRefreshProgressRunnable);
			mRefreshProgressRunnable = new RefreshProgressRunnable();
			post(mRefreshProgressRunnable);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// The mWaveLength check makes startWave run only until a nonzero width has produced a
		// length.
		if ((hasWindowFocus) && (mWaveLength == 0)) {
			startWave();
		}
	}

	private void startWave() {
		// getWidth is 0 before layout, so omega is left unchanged until the view has a size.
		int width = getWidth();
		if (width != 0) {
			mWaveLength = width * mWaveMultiple;
			omega = PI2 / mWaveLength;
		}
	}

	public void getWaveOffset() {
		if (mBlowOffset > Float.MAX_VALUE) {
			mBlowOffset = 0;
		} else {
			mBlowOffset += mWaveHz;
		}
		if (mAboveOffset > Float.MAX_VALUE) {
			mAboveOffset = 0;
		} else {
			mAboveOffset += mWaveHz;
		}
	}


	public class RefreshProgressRunnable implements Runnable {

		// Recomputes the wave and reschedules itself roughly every 32 ms
		public void run() {
			// Locks on the view itself, so other code synchronized on the view sees a fully built
			// path.
			synchronized (Wave2.this) {
				long start = System.currentTimeMillis();
				calculatePath();
				invalidate();
				// The delay subtracts the work time: 10 ms of calculation gives a 22 ms wait, and
				// 40 ms is clamped to 0.
				long gap = 32 - (System.currentTimeMillis() - start);
				postDelayed(this, gap < 0 ? 0 : gap);

			}
		}
	}

}
