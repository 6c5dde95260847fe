/*
 * Holds a view's parent state together with an hour and a minute, so that all three can travel in
 * a Parcel and be rebuilt from it.
 */
package com.syvovio.powersaving.view;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Carries the 24-hour hour and the minute across recreation of TimerPickerView.
 */
class SavedState extends View.BaseSavedState {
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();
	private final int mHour;
	private final int mMinute;

	SavedState(Parcel in) {
		super(in);
		this.mHour = in.readInt();
		this.mMinute = in.readInt();
	}

	SavedState(Parcelable superState, int hour, int minute) {
		super(superState);
		this.mHour = hour;
		this.mMinute = minute;
	}

	public int getHour() {
		return this.mHour;
	}

	public int getMinute() {
		return this.mMinute;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass state is written first, then the hour, then the minute. The Parcel
		// constructor reads them back in this same order, so swapping the writes would swap the
		// restored values.
		super.writeToParcel(dest, flags);
		dest.writeInt(this.mHour);
		dest.writeInt(this.mMinute);
	}
}
