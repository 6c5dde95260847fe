/*
 * Draws two translucent sine waves clipped to a circle, with the water line set by percent and the
 * colors chosen by percent and a stored preference. The constructor fills a table of water-line
 * coordinates for percent 0..100. initializeWaveSize picks the amplitude, wavelength multiple and
 * speed, and startWave turns the view width into omega once focus arrives. While the window is
 * visible, a RefreshProgressRunnable loop advances both phases, rebuilds both paths and
 * invalidates. onDraw then clips to the circle and fills the paths.
 */
package com.syvovio.powersaving.wave;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.syvovio.powersaving.R;

import java.util.HashMap;

class Wave extends View {

	/**
	 * Amplitude in pixels for levels 1, 2 and 3. Crests reach 2*mWaveHeight above the water line.
	 */
	final private int WAVE_HEIGHT_LARGE = 16;
	final private int WAVE_HEIGHT_MIDDLE = 8;
	final private int WAVE_HEIGHT_LITTLE = 5;
	
	/**
	 * Multiplied by the view width in startWave, so 1.5 on a 1000 px view gives a 1500 px cycle.
	 */
	final private float WAVE_LENGTH_MULTIPLE_LARGE = 1.5f;
	final private float WAVE_LENGTH_MULTIPLE_MIDDLE = 1.0f;
	final private float WAVE_LENGTH_MULTIPLE_LITTLE = 0.5f;
	
	/**
	 * Radians added to both phases on each frame.
	 */
	final private float WAVE_HZ_FAST = 0.13f;
	final private float WAVE_HZ_NORMAL = 0.09f;
	final private float WAVE_HZ_SLOW = 0.05f;
	
	/**
	 * setAlpha after setColor replaces the zero alpha byte of the color constants: 127 is about
	 * half opacity and 64 about a quarter.
	 */
	final public int DEFAULT_ABOVE_WAVE_ALPHA = 127;
	final public int DEFAULT_BLOW_WAVE_ALPHA = 64;	
	
	// the space between the points of wave in X-axis
	final public float X_SPACE = 5;
	
	final private double PI2 = 2 * Math.PI;
	
	
	public int get_width;
	public int get_height;
	
	public int paint_top;
	public int paint_left;
	public int paint_bottom;
	public int paint_right;
	
	/**
	 * setXY reads this when it runs, so the table only matches the radius in effect at that call.
	 */
	public int radius;
	
	public int circleX;
	public int circleY;
	
	private float cs1;
	private float cs2;
	
	// wave colors by battery level
	final private int DEFAULT_ABOVE_WAVE_COLOR_BLU = 0x004F72E1;
	final private int DEFAULT_ABOVE_WAVE_COLOR_GRE = 0x0001CC99;
	final private int DEFAULT_ABOVE_WAVE_COLOR_ORG = 0x00F38F00;
	final private int DEFAULT_ABOVE_WAVE_COLOR_RED = 0x00D12D2A;
	final private int DEFAULT_BLOW_WAVE_COLOR_BLU = 0x004F72E1;
	final private int DEFAULT_BLOW_WAVE_COLOR_GRE = 0x0001CC99;
	final private int DEFAULT_BLOW_WAVE_COLOR_ORG = 0x00F38F00;


	final private int DEFAULT_BLOW_WAVE_COLOR_RED = 0x00D12D2A;
	
	
	public int waveInstanceName;
	
	
	// Above wave paint
	public Paint mAboveWavePaint =  new Paint();
	// Blow wave paint
	public Paint mBlowWavePaint =  new Paint();
	public Path mAboveWavePath = new Path();
	public Path mBlowWavePath = new Path();
	
	// Above waves color
	private int mAboveWaveColor;
	// Blow waves color
	private int mBlowWaveColor;
	private float mWaveMultiple;
	public double omega;
	public int mWaveHeight;
	private float mWaveHz;
	
	private float mWaveLength;
	
	//for BLOW
	public float mBlowOffset;
	
	public int percent;
	
	public RefreshProgressRunnable mRefreshProgressRunnable;
	
	private float mXStart;
	private float mXEnd;
	private float mYStart;
	private float mYEnd;
	
	/**
	 * Keys join the percent and a suffix, such as "37ys", giving four entries per percent.
	 */
	private HashMap<String, Float>  wavexy = new HashMap<String, Float>();
		
	private Context mContext;
	
    private SharedPreferences mPreference;
	
	public Wave(Context context, AttributeSet attrs) {
		this(context,attrs,R.attr.waveViewStyle);
	}
	
	public Wave(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWaveInstanceName(0);	
		// Runs while radius and the layout fields are still 0, so each row gets x 0 and y
		// 4*(100-i)*0.01.
		setXY();
		mContext = context;
		mPreference = context.getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Colors are chosen again on every frame, so a new percent or preference shows on the next
		// draw.
		initializePainters();
		Path clippath = new Path();
		clippath.reset();
		// Only the circle can be drawn, and both waves are cut to it.
		clippath.addCircle(paint_left + get_width * 165 / 413 + radius, paint_top + get_width * 92 / 413 + radius + get_width/15, radius - 2, Path.Direction.CCW);
		canvas.clipPath(clippath);				
		// The Blow wave is drawn first so that the Above wave paints over it.
		canvas.drawPath(mBlowWavePath, mBlowWavePaint);
		canvas.drawPath(mAboveWavePath, mAboveWavePaint);
		return ;
	}
	
	
	/*** Methods to initialize the power saving animation. **/
	
	public void setWaveInstanceName(int instance) {
		waveInstanceName = instance;
	}
	
	public void setAboveWaveColor(int color) {
		mAboveWaveColor = color ;
	}

	public void setBlowWaveColor(int color) {
		mBlowWaveColor = color ;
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
	 * Initialize the Wave animation properties. 
	 * 
	 * @param waveMultile wave length level (1 large, 2 middle, 3 little)
	 * @param waveHeight wave height level (1 large, 2 middle, 3 little)
	 * @param waveHz wave speed level (1 fast, 2 normal, 3 slow)
	 * 
	 */
	public void initializeWaveSize(int waveMultile,int waveHeight,int waveHz) {
		this.mWaveMultiple = getWaveMultiple(waveMultile);
		this.mWaveHeight = getWaveHeight(waveHeight);
		this.mWaveHz = getWaveHz(waveHz);
		// Starts the Blow phase 0.2*mWaveHeight radians ahead of the Above phase, for example 3.2
		// for height 16. Both then advance equally.
		this.mBlowOffset = mWaveHeight * 0.2f ;	
		ViewGroup.LayoutParams WaveContainerParams =
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);       
		setLayoutParams(WaveContainerParams);
	}
	
	
	/**
	 * Initialize the wave outlooking depend on battery percent. 
	 * 
	 */
	public void initializePainters() {

		// Below 20 gives red and 20 to 49 orange. From 50 up, the ChangeExtremeSkin flag (true by
		// default) picks blue over green.
		if(percent < 20){
			setAboveWaveColor(DEFAULT_ABOVE_WAVE_COLOR_RED); 
			setBlowWaveColor(DEFAULT_BLOW_WAVE_COLOR_RED);
		} else if (percent < 50){
			setAboveWaveColor(DEFAULT_ABOVE_WAVE_COLOR_ORG);
			setBlowWaveColor(DEFAULT_BLOW_WAVE_COLOR_ORG);
		} else {

	        boolean ceEn = mPreference.getBoolean("ChangeExtremeSkin", true);

	        if(ceEn==false){	        	
	        	setAboveWaveColor(DEFAULT_ABOVE_WAVE_COLOR_GRE);
				setBlowWaveColor(DEFAULT_BLOW_WAVE_COLOR_GRE);    	
	        } else {
	        	setAboveWaveColor(DEFAULT_ABOVE_WAVE_COLOR_BLU); 
	        	setBlowWaveColor(DEFAULT_BLOW_WAVE_COLOR_BLU); 
	        	        	
	        }        
				
		} 

		
		mAboveWavePaint.setColor(mAboveWaveColor);
		mAboveWavePaint.setAlpha(DEFAULT_ABOVE_WAVE_ALPHA);
		mAboveWavePaint.setStyle(Paint.Style.FILL);
		mAboveWavePaint.setAntiAlias(true);
		
		mBlowWavePaint.setColor(mBlowWaveColor);
		mBlowWavePaint.setAlpha(DEFAULT_BLOW_WAVE_ALPHA);		
		mBlowWavePaint.setStyle(Paint.Style.FILL);
		mBlowWavePaint.setAntiAlias(true);
		return;
	}
	
	// initialize the waveLength multiple
	private float getWaveMultiple(int wavelength){

		float multiple;
		switch(wavelength){
			case 1: {
				multiple = WAVE_LENGTH_MULTIPLE_LARGE; 
				break;
			}
			case 2: {
				multiple = WAVE_LENGTH_MULTIPLE_MIDDLE;
				break;
			}
			case 3: {
				multiple = WAVE_LENGTH_MULTIPLE_LITTLE;
				break;
			}
			// Levels outside 1..3 give 0, as in the two methods below.
			default: multiple = 0;
		}
		return multiple;
		
	}
	
	private int getWaveHeight(int height){

		int mheight;
		switch(height){
			case 1: {
				mheight = WAVE_HEIGHT_LARGE;
				break;
			}
			case 2: {
				mheight = WAVE_HEIGHT_MIDDLE;
				break;
			}
			case 3: {
				mheight = WAVE_HEIGHT_LITTLE;
				break;
			}
			default: mheight = 0;
		}
		return mheight;
		
	}
	
	private float getWaveHz(int Hz){

		float mHz;
		switch(Hz){
			case 1: {
				mHz = WAVE_HZ_FAST;
				break;
			}
			case 2: {
				mHz = WAVE_HZ_NORMAL;
				break;
			}
			case 3: {
				mHz = WAVE_HZ_SLOW;
				break;
			}
			default: mHz = 0;
		}
		return mHz;
		
	}
	
	// precompute the water line endpoints for every percent 0..100
	public void setXY(){
			
		for(int i = 0; i <= 100; i++){
			if(i < 50){
				// Distance from the center to the water line, in int math: radius 100 and i 20
				// give 100*30/50 = 60.
				cs1 = radius * (50-i) / 50;
			}
			else if(i == 50){
				cs1 = 0;
			}
			else{
				cs1 = radius * (i-50) / 50;
			}
			// Chord width at that distance: 2*sqrt(10000-3600) = 160.
			cs2 = (float)(2 * Math.sqrt(radius * radius - cs1 * cs1));
			mXStart = paint_left + get_width * 166 /413 + radius - cs2/2;
			mXEnd = mXStart + cs2;
			// Drops from the top offset at 100 to (radius+2)*2 lower at 0. Radius 100 and i 20 add
			// 163.2.
			mYStart = paint_top + get_width * 92 /413 + get_width/15 + ((float)(radius + 2)*2)*((float)(100-i))*(float)0.01;
			mYEnd = mYStart; 
			wavexy.put(i+"xs",mXStart);
			wavexy.put(i+"ys",mYStart);
			wavexy.put(i+"xe",mXEnd);
			wavexy.put(i+"ye",mYEnd);
		}	
	}
	
	public void modXY(){
		
		for(int i = 0; i <= 100; i++){
			// Widens each chord by 20 px on both sides and keeps y. This needs setXY to have
			// filled every key, or unboxing a null throws.
			wavexy_mod.put(i+"xs",wavexy.get(i+"xs") - 20);
			wavexy_mod.put(i+"ys",wavexy.get(i+"ys"));
			wavexy_mod.put(i+"xe",wavexy.get(i+"xe") + 20);
			wavexy_mod.put(i+"ye",wavexy.get(i+"ye"));
		}
	}
	
	private HashMap<String, Float>  wavexy_mod = new HashMap<String, Float>();
	
	//for ABOVE
	public float mAboveOffset =0;
	/**
	 * Only y comes from the table. A percent outside 0..100 has no key, and unboxing the null
	 * throws NullPointerException.
	 */
	private void getXY(int percent){
		mXStart = 0;
		mXEnd = 1100;
		mYStart = wavexy.get(percent+"ys");
		mYEnd = wavexy.get(percent+"ye");
		}
	
	
	
	/*** Methods to draw the power saving animation. **/
	
	/**
	 * Calculate the wave path of waves to be drawn. 
	 * The waves are made of several lines.
	 * 
	 */
	public void calculatePath() {
		
		getXY(percent);
		mAboveWavePath.reset();
		mBlowWavePath.reset();
		// Advancing the phases here is what moves the waves between frames.
		getWaveOffset();
 		mAboveWavePath.moveTo( mXStart, mYStart );
		// With X_SPACE 5 the loop visits 0, 5, ..., 1100, which is 221 points.
		for(float x = mXStart; x <= mXEnd; x += X_SPACE){
			// Since sin lies in -1..1, y stays between mYStart-2*mWaveHeight and mYStart. While
			// omega is 0 the curve is flat.
			float y  = (float) ((float) mYStart - mWaveHeight +
	        		mWaveHeight * Math.sin(omega * x + mAboveOffset));
 			mAboveWavePath.lineTo( x , y );
		}
		mAboveWavePath.lineTo(mXEnd , mYEnd);
		
		mBlowWavePath.moveTo( mXStart, mYStart);
		for(float x = mXStart; x<= mXEnd; x += X_SPACE){
			float y  = (float) ((float) mYStart - mWaveHeight +
	                	mWaveHeight * Math.sin(omega * x + mBlowOffset));
 			mBlowWavePath.lineTo( x , y );
		}
		mBlowWavePath.lineTo(mXEnd , mYEnd);
	}
	
	/**
	 * Draw frames as Runnable. Can be stopped when the view is
	 * invisible or gone.
	 * 
	 */
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (View.GONE == visibility) {
			removeCallbacks(mRefreshProgressRunnable);
		}else if (View.INVISIBLE == visibility) {
			removeCallbacks(mRefreshProgressRunnable);
		}else {
			// Removing first keeps a single loop running if VISIBLE arrives twice.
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
		if (hasWindowFocus) {
			// getWidth is 0 before layout, so startWave does nothing then and a later focus gain
			// retries.
			if(mWaveLength == 0) {
				startWave();
			}
		}
	}
	
	private void startWave() {
		if (getWidth() != 0) {
			int width = getWidth();
			// Width 1000 and multiple 1.5 give 1500, so omega is about 0.0042 rad per pixel.
			mWaveLength = width * mWaveMultiple;
			omega = PI2 / mWaveLength;
		}
	}
	
	public void getWaveOffset()
	{
		 // Resets only once the phase is infinite.
		 if(mBlowOffset > Float.MAX_VALUE){
			 mBlowOffset = 0;
		 }else{
			 mBlowOffset += mWaveHz ;
		 }
		 if(mAboveOffset > Float.MAX_VALUE){
			 mAboveOffset = 0;
		 }else{
			 mAboveOffset += mWaveHz ;
		 }
	}
	
	
	/**
	 * Posted on the UI thread, it reschedules itself until onWindowVisibilityChanged removes it.
	 */
	public class RefreshProgressRunnable implements Runnable {

		public void run() {
			synchronized (Wave.this) {
				long start = System.currentTimeMillis();
				calculatePath();
				invalidate();
				// Aims at a 16 ms frame: a 5 ms pass waits 11 ms, and an overrun reposts at once.
				long gap = 16 - (System.currentTimeMillis() - start);
				postDelayed(this, gap < 0 ? 0 : gap);
			}
		}
	}
	
}
