package com.syvovio.powersaving;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.syvovio.powersaving.wave.Wave2;

/**
 * The battery wave of the older extreme-saving screen: a frame holding the Wave2 that draws the
 * level as water inside the battery image.
 */
public class WaveView2 extends FrameLayout {
	public final Wave wave;

	public WaveView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		wave = new Wave(context, attrs);
		// Mode 1 draws the water inside the battery image; the other mode has no shape to draw.
		wave.setMode(1);
		wave.initializeWaveSize(2, 2, 2);
		addView(wave);
	}

	/** Wave2 with the screen's names: the drawing mode, and a restart from the first phase. */
	public static class Wave extends Wave2 {
		Wave(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public void setMode(int mode) {
			setWaveInstanceName(mode);
		}

		public void restart() {
			mAboveOffset = 0;
			mBlowOffset = mWaveHeight * 0.4f;
		}
	}
}
