/*
 * Parcelable.Creator for SavedState: it rebuilds a SavedState by passing the parcel to
 * SavedState's parcel constructor, and it sizes the arrays used when unparcelling.
 */
package com.syvovio.powersaving.view;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a TimerPickerView's SavedState from a parcel.
 */
class SavedStateCreator implements Parcelable.Creator<SavedState> {
	@Override
	public SavedState createFromParcel(Parcel in) {
		return new SavedState(in);
	}

	@Override
	public SavedState[] newArray(int size) {
		return new SavedState[size];
	}
}
