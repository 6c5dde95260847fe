/*
 * A FrameLayout that builds a time picker from an inflated layout, with hour and minute
 * NumberPickers and an AM/PM control that is either a Button or a NumberPicker. In 12-hour mode
 * the hour picker holds the shown hour and isAm holds the half of the day, and getCurrentHour
 * joins them into a 0 to 23 hour. The nested listeners react to user changes by flipping AM/PM or
 * carrying a minute wrap into the hour, then call notifyTimeChanged. That method sends an
 * accessibility event and reports the 24-hour time to the OnTimeChangedListener. The locale's best
 * "Hm" or "hm" pattern sets the hour range, the two-digit format, the divider text and whether
 * AM/PM comes first.
 */
package com.syvovio.powersaving.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvovio.powersaving.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class TimerPickerView extends FrameLayout {
	/**
	 * False until setIs24HourView changes it, so the picker starts in 12-hour mode.
	 */
	private boolean is24HourFormat;
	private boolean useTwoDigitHour;
	private char hourPatternChar;
	private Locale mCurrentLocale;
	/**
	 * A listener that does nothing, set in the constructor so notifyTimeChanged always has a
	 * listener to call.
	 */
	private static final OnTimeChangedListener DEFAULT_LISTENER = new EmptyTimeChangedListener();
	final NumberPicker hourPicker;
	final NumberPicker minutePicker;

	/**
	 * Only used in 12-hour mode, where true means the first half of the day. Package-private so
	 * the nested listeners can flip it.
	 */
	boolean isAm;

	/**
	 * Rebuilt only when the locale changes. It supplies the opening time and is reused to format
	 * the spoken time.
	 */
	private Calendar calendar;
	private final EditText hourInput;
	private final EditText minuteInput;
	private final TextView divider;
	private final NumberPicker amPmPicker;
	private final EditText amPmInput;
	private final Button amPmButton;
	private final String[] amPmStrings;
	private OnTimeChangedListener onTimeChangedListener;
	private boolean mIsEnabled = true;

	public TimerPickerView(Context context) {
		this(context, null);
	}

	public TimerPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 1);
	}

	public TimerPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Has to come before setCurrentHour below, which reads this.calendar.
		setCurrentLocale(Locale.getDefault());
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.time_picker, this, true);
		this.hourPicker = ((NumberPicker) findViewById(R.id.hour));
		this.hourPicker
				.setOnValueChangedListener(new HourValueChangeListener(this));
		this.hourInput = (EditText) this.hourPicker
				.findViewById(R.id.numberpicker_input);
		// The keyboard moves on from hour to minute.
		this.hourInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		this.divider = ((TextView) findViewById(R.id.divider));
		// The divider is optional in the layout, and every use of it checks for null.
		if (this.divider != null) {
			updateDivider();
		}
		this.minutePicker = ((NumberPicker) findViewById(R.id.minute));
		this.minutePicker.setMinValue(0);
		this.minutePicker.setMaxValue(59);
		this.minutePicker.setOnLongPressUpdateInterval(100L);
		this.minutePicker.setFormatter(
				NumberPicker.getTwoDigitFormatter());
		this.minutePicker
				.setOnValueChangedListener(new MinuteValueChangeListener(this));
		this.minuteInput = (EditText) this.minutePicker
				.findViewById(R.id.numberpicker_input);
		this.minuteInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		// Index 0 is the AM text and index 1 the PM text, the same order updateAmPmView uses.
		this.amPmStrings = new DateFormatSymbols().getAmPmStrings();
		View amPmView = findViewById(R.id.amPm);
		// The layout decides the AM/PM type, and exactly one of amPmButton and amPmPicker ends up
		// non-null. The other methods test amPmPicker and otherwise use the button.
		if ((amPmView instanceof Button)) {
			this.amPmPicker = null;
			this.amPmInput = null;
			this.amPmButton = ((Button) amPmView);
			this.amPmButton
					.setOnClickListener(new AmPmButtonClickListener(this));
		} else {
			this.amPmButton = null;
			this.amPmPicker = ((NumberPicker) amPmView);
			this.amPmPicker.setMinValue(0);
			this.amPmPicker.setMaxValue(1);
			this.amPmPicker.setDisplayedValues(this.amPmStrings);
			this.amPmPicker
					.setOnValueChangedListener(new AmPmValueChangeListener(this));
			this.amPmInput = ((EditText) this.amPmPicker
					.findViewById(R.id.numberpicker_input));
			// "Done", since AM/PM is the last field when this picker is used.
			this.amPmInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}
		// When the locale writes AM/PM before the hour, the AM/PM view is moved to the front of
		// the row. This test always uses the 12-hour pattern.
		if (hasAmPmPattern()) {
			ViewGroup layout = (ViewGroup) findViewById(R.id.timePickerLayout);
			layout.removeView(amPmView);
			layout.addView(amPmView, 0);
		}
		// updateHourFormat must run before updateHourRange, which reads hourPatternChar and
		// useTwoDigitHour.
		updateHourFormat();
		updateHourRange();
		updateMinuteImeOptions();
		updateAmPmView();
		setOnTimeChangedListener(DEFAULT_LISTENER);
		// The picker opens at the current local time.
		setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
		setCurrentMinute(this.calendar.get(Calendar.MINUTE));
		if (!isEnabled())
			setEnabled(false);
		setIncrementDecrementDescriptions();
		// Marks the picker as a whole as important, so accessibility services handle it as one
		// unit.
		if (getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO)
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
	}

	/**
	 * A missing child is skipped, since a layout may not contain every button.
	 */
	private void setChildContentDescription(View parent, int id, int resourceId) {
		View child = parent.findViewById(id);
		if (child != null)
			child.setContentDescription(this.mContext.getString(resourceId));
	}

	private void setHourInternal(Integer hour, boolean notify) {
		// Any null hour is ignored. An hour equal to the current hour of day changes nothing and
		// sends no notification.
		if ((hour == null) || (hour == getCurrentHour()))
			return;
		// Turns a 0 to 23 hour into the 12-hour display. For example, 0 becomes 12 AM, 12 stays 12
		// PM, and 13 becomes 1 PM.
		if (!is24HourView()) {
			if (hour >= 12) {
				this.isAm = false;
				if (hour > 12)
					hour = hour - 12;
			} else {
				this.isAm = true;
				if (hour == 0)
					hour = 12;
			}
			updateAmPmView();
		}
		this.hourPicker.setValue(hour);
		if (notify)
			notifyTimeChanged();
	}

	private void updateHourFormat() {
		// Asks for the locale's best hour-and-minute pattern in the current mode, then uses the
		// first hour letter it finds.
		String pattern = this.is24HourFormat ? "Hm" : "hm";
		String bestDateTimePattern = DateFormat.getBestDateTimePattern(
				Locale.getDefault(), pattern);
		int lengthPattern = bestDateTimePattern.length();
		this.useTwoDigitHour = false;
		for (int i = 0; i < lengthPattern; i++) {
			char chPattern = bestDateTimePattern.charAt(i);
			if ((chPattern == 'H') || (chPattern == 'h')
					|| (chPattern == 'K') || (chPattern == 'k')) {
				this.hourPatternChar = chPattern;
				// A doubled letter, as in "HH:mm", asks for two-digit hours. If no hour letter is
				// found, the old hourPatternChar stays and two-digit hours are off.
				if ((i + 1 < lengthPattern)
						&& (chPattern == bestDateTimePattern.charAt(i + 1)))
					this.useTwoDigitHour = true;
				return;
			}
		}
	}

	private boolean hasAmPmPattern() {
		return DateFormat
				.getBestDateTimePattern(Locale.getDefault(), "hm").startsWith(
						"a");
	}

	private void updateDivider() {
		String bestDateTimePattern = DateFormat.getBestDateTimePattern(
				Locale.getDefault(), this.is24HourFormat ? "Hm" : "hm");
		// The divider is the text between the last hour letter and the next 'm', so "HH:mm" gives
		// ":". If there is no H or h, ":" is used.
		int hourIndex = bestDateTimePattern.lastIndexOf('H');
		if (hourIndex == -1)
			hourIndex = bestDateTimePattern.lastIndexOf('h');
		if (hourIndex == -1)
			this.divider.setText(":");
		else {
			int minuteIndex = bestDateTimePattern.indexOf('m', hourIndex + 1);
			// With no 'm' after the hour letter, only the one character right after it is used.
			if (minuteIndex == -1) {
				String ch = Character.toString(bestDateTimePattern
						.charAt(hourIndex + 1));
				this.divider.setText(ch);
			} else {
				String sub = bestDateTimePattern.substring(hourIndex + 1,
						minuteIndex);
				this.divider.setText(sub);
			}
		}
	}

	private void updateHourRange() {
		if (is24HourView()) {
			// 'k' counts 1 to 24 and 'K' counts 0 to 11. 24-hour mode otherwise uses 0 to 23, and
			// 12-hour mode otherwise uses 1 to 12.
			if (this.hourPatternChar == 'k') {
				this.hourPicker.setMinValue(1);
				this.hourPicker.setMaxValue(24);
			} else {
				this.hourPicker.setMinValue(0);
				this.hourPicker.setMaxValue(23);
			}
		} else if (this.hourPatternChar == 'K') {
			this.hourPicker.setMinValue(0);
			this.hourPicker.setMaxValue(11);
		} else {
			this.hourPicker.setMinValue(1);
			this.hourPicker.setMaxValue(12);
		}
		// A null formatter shows the plain number, for example "7" instead of "07".
		this.hourPicker.setFormatter(this.useTwoDigitHour ? NumberPicker
				.getTwoDigitFormatter() : null);
	}

	/**
	 * In 24-hour mode the minute is the last field, so its key is "done". Otherwise AM/PM
	 * follows it, so the key is "next".
	 */
	private void updateMinuteImeOptions() {
		if (is24HourView()) {
			this.minuteInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else {
			this.minuteInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		}
	}

	final void updateAmPmView() {
		int index;
		// In 24-hour mode whichever AM/PM control exists is hidden. Otherwise it is shown and set
		// from isAm.
		if (is24HourView())
			if (this.amPmPicker != null)
				this.amPmPicker.setVisibility(View.GONE);
			else
				this.amPmButton.setVisibility(View.GONE);
		else {
			if (this.isAm) {
				index = 0;
			} else {
				index = 1;
			}
			if (this.amPmPicker != null) {
				this.amPmPicker.setValue(index);
				this.amPmPicker.setVisibility(View.VISIBLE);
			} else {
				this.amPmButton.setText(this.amPmStrings[index]);
				this.amPmButton.setVisibility(View.VISIBLE);
			}
		}
		// Sent in both modes, so a change of the AM/PM text is announced.
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
	}

	final void notifyTimeChanged() {
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
		// The listener gets the hour of day from getCurrentHour, so it is 0 to 23 in both modes.
		if (this.onTimeChangedListener != null)
			this.onTimeChangedListener.onTimeChanged(this, getCurrentHour(),
					getCurrentMinute());
	}

	private void setIncrementDecrementDescriptions() {
		setChildContentDescription(this.minutePicker, R.id.increment,
				R.string.time_picker_increment_minute_button);
		setChildContentDescription(this.minutePicker, R.id.decrement,
				R.string.time_picker_decrement_minute_button);
		setChildContentDescription(this.hourPicker, R.id.increment,
				R.string.time_picker_increment_hour_button);
		setChildContentDescription(this.hourPicker, R.id.decrement,
				R.string.time_picker_decrement_hour_button);
		if (this.amPmPicker != null) {
			setChildContentDescription(this.amPmPicker, R.id.increment,
					R.string.time_picker_increment_set_pm_button);
			setChildContentDescription(this.amPmPicker, R.id.decrement,
					R.string.time_picker_decrement_set_am_button);
		}
	}

	final void hideKeyboard() {
		InputMethodManager inputMethodManager = InputMethodManager
				.peekInstance();
		// At most one field is handled: the first of hour, minute and AM/PM that holds the input
		// method loses focus, and the keyboard is hidden.
		if (inputMethodManager != null)
			if (inputMethodManager.isActive(this.hourInput)) {
				this.hourInput.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			} else if (inputMethodManager.isActive(this.minuteInput)) {
				this.minuteInput.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			} else if (inputMethodManager.isActive(this.amPmInput)) {
				this.amPmInput.clearFocus();
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			}
	}

	private void setCurrentLocale(Locale currentLocale) {
		// A repeat of the same locale keeps the existing calendar.
		if (currentLocale.equals(this.mCurrentLocale))
			return;
		this.mCurrentLocale = currentLocale;
		this.calendar = Calendar.getInstance(currentLocale);
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		event.setClassName(TimerPickerView.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(TimerPickerView.class.getName());
	}

	@Override
	public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);
		int flags = DateUtils.FORMAT_SHOW_TIME;
		if (this.is24HourFormat)
			flags |= DateUtils.FORMAT_24HOUR;
		else
			flags |= DateUtils.FORMAT_12HOUR;
		// Only the hour and minute are written into the shared calendar, and its date is left as
		// it was. The flags choose 12- or 24-hour text to match the mode.
		this.calendar.set(Calendar.HOUR_OF_DAY, getCurrentHour());
		this.calendar.set(Calendar.MINUTE, getCurrentMinute());
		String selectedDateUtterance = DateUtils
				.formatDateTime(this.mContext,
						this.calendar.getTimeInMillis(), flags);
		event.getText().add(selectedDateUtterance);
	}

	public void setOnTimeChangedListener(OnTimeChangedListener onTimeChangedListener) {
		this.onTimeChangedListener = onTimeChangedListener;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// super is not called here, so the children add no text of their own, only the single time
		// string from onPopulateAccessibilityEvent.
		onPopulateAccessibilityEvent(event);
		return true;
	}

	@Override
	public int getBaseline() {
		return this.hourPicker.getBaseline();
	}

	public Integer getCurrentHour() {
		// In 12-hour mode the picker's 12 stands for 0 when AM. For example, 12 AM gives 0, 12 PM
		// gives 12 and 1 PM gives 13.
		int currentHour = this.hourPicker.getValue();
		if (is24HourView())
			return currentHour;
		if (this.isAm) {
			return currentHour % 12;
		} else {
			return currentHour % 12 + 12;
		}
	}

	public Integer getCurrentMinute() {
		return this.minutePicker.getValue();
	}

	public boolean is24HourView() {
		return this.is24HourFormat;
	}

	@Override
	public boolean isEnabled() {
		return this.mIsEnabled;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setCurrentLocale(newConfig.locale);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Saves the time as hour of day and minute.
		return new SavedState(superState, getCurrentHour(),
				getCurrentMinute());
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state must be a SavedState, or the cast throws. Restoring goes through the public
		// setters, so the listener hears of any change.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		setCurrentHour(ss.getHour());
		setCurrentMinute(ss.getMinute());
	}

	public void setCurrentHour(Integer currentHour) {
		setHourInternal(currentHour, true);
	}

	public void setCurrentMinute(Integer currentMinute) {
		// An unchanged minute returns without notifying.
		if (currentMinute == getCurrentMinute())
			return;
		this.minutePicker.setValue(currentMinute);
		notifyTimeChanged();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// A repeat of the current state does nothing. Otherwise the state is passed on to the
		// divider, both pickers and whichever AM/PM control exists.
		if (this.mIsEnabled == enabled)
			return;
		super.setEnabled(enabled);
		this.minutePicker.setEnabled(enabled);
		if (this.divider != null)
			this.divider.setEnabled(enabled);
		this.hourPicker.setEnabled(enabled);
		if (this.amPmPicker != null)
			this.amPmPicker.setEnabled(enabled);
		else {
			this.amPmButton.setEnabled(enabled);
		}
		this.mIsEnabled = enabled;
	}

	public void setIs24HourView(Boolean is24HourView) {
		// Switching to the mode already in use does nothing.
		if (this.is24HourFormat == is24HourView)
			return;
		// The hour is read before the flag flips, because getCurrentHour depends on the mode.
		int currentHour = getCurrentHour();
		this.is24HourFormat = is24HourView;
		updateHourFormat();
		updateHourRange();
		// Puts the saved hour back without notifying. For example, 1 PM in 12-hour mode saves 13,
		// and after the switch the picker reads 1, so it is set to 13.
		setHourInternal(currentHour, false);
		updateMinuteImeOptions();
		updateAmPmView();
	}

	/** Told of each change of the hour or minute, with the hour of day in 24-hour form. */
	public interface OnTimeChangedListener {
		void onTimeChanged(TimerPickerView view, int hourOfDay, int minute);
	}

	static class EmptyTimeChangedListener implements OnTimeChangedListener {
		@Override
		public void onTimeChanged(TimerPickerView view, int hourOfDay, int minute) {
		}
	}

	/**
	 * In 12-hour mode a step across 11 and 12 flips AM/PM: 11 up to 12 or 12 down to 11.
	 */
	static class HourValueChangeListener implements NumberPicker.OnValueChangeListener {
		private final TimerPickerView mPicker;

		HourValueChangeListener(TimerPickerView picker) {
			mPicker = picker;
		}

		@Override
		public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
			mPicker.hideKeyboard();
			// This catches the step across 11 and 12. For example, 11 AM stepped up shows 12 and
			// now reads as 12 PM.
			if (!mPicker.is24HourView() && ((oldVal == 11 && newVal == 12) || (oldVal == 12 && newVal == 11))) {
				mPicker.isAm = !mPicker.isAm;
				mPicker.updateAmPmView();
			}
			mPicker.notifyTimeChanged();
		}
	}

	/**
	 * A wrap-around of the minute carries into the hour: 59 up to 0 adds an hour, 0 down to 59
	 * takes one away.
	 */
	static class MinuteValueChangeListener implements NumberPicker.OnValueChangeListener {
		private final TimerPickerView mPicker;

		MinuteValueChangeListener(TimerPickerView picker) {
			mPicker = picker;
		}

		@Override
		public void onValueChange(NumberPicker spinner, int oldVal, int newVal) {
			mPicker.hideKeyboard();
			int minValue = mPicker.minutePicker.getMinValue();
			int maxValue = mPicker.minutePicker.getMaxValue();
			int step = 0;
			if (oldVal == maxValue && newVal == minValue) {
				step = 1;
			} else if (oldVal == minValue && newVal == maxValue) {
				step = -1;
			}
			if (step != 0) {
				// Adding 24 keeps the sum positive before the modulo. For example, 23:59 up gives
				// (23 + 24 + 1) % 24 = 0, and 0:00 down gives (0 + 24 - 1) % 24 = 23.
				int newHour = (mPicker.getCurrentHour() + 24 + step) % 24;
				// Passing false holds back the notification, so the hour and minute changes end in
				// one call below. In 12-hour mode this also resets isAm.
				mPicker.setHourInternal(newHour, false);
			}
			mPicker.notifyTimeChanged();
		}
	}

	static class AmPmValueChangeListener implements NumberPicker.OnValueChangeListener {
		private final TimerPickerView mPicker;

		AmPmValueChangeListener(TimerPickerView picker) {
			mPicker = picker;
		}

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			mPicker.hideKeyboard();
			picker.requestFocus();
			// Flips isAm whatever the new value is, and updateAmPmView then sets the picker to
			// match.
			mPicker.isAm = !mPicker.isAm;
			mPicker.updateAmPmView();
			mPicker.notifyTimeChanged();
		}
	}

	static class AmPmButtonClickListener implements View.OnClickListener {
		private final TimerPickerView mPicker;

		AmPmButtonClickListener(TimerPickerView picker) {
			mPicker = picker;
		}

		@Override
		public void onClick(View v) {
			// Each click flips between AM and PM and relabels the button with the new text.
			v.requestFocus();
			mPicker.isAm = !mPicker.isAm;
			mPicker.updateAmPmView();
			mPicker.notifyTimeChanged();
		}
	}
}
