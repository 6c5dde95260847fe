package com.syvovio.powersaving;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The feedback screen's text field.
 */
public class TodoEditText extends EditText {

	public TodoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The entered text with surrounding blanks removed. */
	public String getTrimmedText() {
		return getText().toString().trim();
	}
}
