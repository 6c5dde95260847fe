package com.syvovio.powersaving.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvovio.powersaving.R;

import java.util.Locale;

/**
 * A value between a minimum and a maximum, stepped by the increment and decrement buttons of
 * layout number_picker and wrapping around at either end. Holding a button repeats the step. A
 * number typed into the field is taken when the field loses focus or its IME action is pressed.
 */
public class NumberPicker extends LinearLayout {

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String format(int value);
	}

	private static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		@Override
		public String format(int value) {
			return String.format(Locale.getDefault(), "%02d", value);
		}
	};

	private final EditText mInput;
	private int mMinValue;
	private int mMaxValue;
	private int mValue;
	private long mLongPressUpdateInterval = 300;
	private String[] mDisplayedValues;
	private Formatter mFormatter;
	private OnValueChangeListener mOnValueChangeListener;
	private int mRepeatStep;

	private final Runnable mRepeater = new Runnable() {
		@Override
		public void run() {
			changeValueBy(mRepeatStep);
			postDelayed(this, mLongPressUpdateInterval);
		}
	};

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mInput = (EditText) findViewById(R.id.numberpicker_input);
		// Every picker's field has this id, so its own saved text would overwrite the others';
		// the value decides what it shows.
		mInput.setSaveEnabled(false);
		mInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					commitInput();
				}
			}
		});
		mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				commitInput();
				return false;
			}
		});
		bindStepButton(findViewById(R.id.increment), 1);
		bindStepButton(findViewById(R.id.decrement), -1);
		updateInputText();
	}

	public static Formatter getTwoDigitFormatter() {
		return TWO_DIGIT_FORMATTER;
	}

	private void bindStepButton(View button, final int step) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeValueBy(step);
			}
		});
		button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mRepeatStep = step;
				post(mRepeater);
				return true;
			}
		});
		button.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					removeCallbacks(mRepeater);
				}
				return false;
			}
		});
	}

	private void changeValueBy(int step) {
		int newVal = mValue + step;
		if (newVal > mMaxValue) {
			newVal = mMinValue;
		} else if (newVal < mMinValue) {
			newVal = mMaxValue;
		}
		changeValue(newVal);
	}

	/** The typed number, kept within the range, becomes the value; other text is put back. */
	private void commitInput() {
		int typed = mValue;
		try {
			typed = Integer.parseInt(mInput.getText().toString().trim());
		} catch (NumberFormatException e) {
			// not a number: the field shows the value again
		}
		changeValue(typed);
	}

	private void changeValue(int newVal) {
		int oldVal = mValue;
		setValue(newVal);
		if (mOnValueChangeListener != null && oldVal != mValue) {
			mOnValueChangeListener.onValueChange(this, oldVal, mValue);
		}
	}

	private void updateInputText() {
		String text;
		if (mDisplayedValues != null && mValue - mMinValue < mDisplayedValues.length) {
			text = mDisplayedValues[mValue - mMinValue];
		} else if (mFormatter != null) {
			text = mFormatter.format(mValue);
		} else {
			text = String.valueOf(mValue);
		}
		mInput.setText(text);
	}

	public void setOnValueChangedListener(OnValueChangeListener listener) {
		mOnValueChangeListener = listener;
	}

	public void setOnLongPressUpdateInterval(long interval) {
		mLongPressUpdateInterval = interval;
	}

	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateInputText();
	}

	public void setDisplayedValues(String[] displayedValues) {
		mDisplayedValues = displayedValues;
		updateInputText();
	}

	public int getMinValue() {
		return mMinValue;
	}

	public void setMinValue(int minValue) {
		mMinValue = minValue;
		if (mValue < minValue) {
			setValue(minValue);
		}
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(int maxValue) {
		mMaxValue = maxValue;
		if (mValue > maxValue) {
			setValue(maxValue);
		}
	}

	public int getValue() {
		return mValue;
	}

	/** Values outside the range are clamped to it; the listener is not told. */
	public void setValue(int value) {
		mValue = Math.max(mMinValue, Math.min(mMaxValue, value));
		updateInputText();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		findViewById(R.id.increment).setEnabled(enabled);
		findViewById(R.id.decrement).setEnabled(enabled);
		mInput.setEnabled(enabled);
	}
}
