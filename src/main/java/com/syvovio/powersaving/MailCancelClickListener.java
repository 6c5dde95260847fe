package com.syvovio.powersaving;

import android.view.View;

/**
 * Closes the feedback screen without sending.
 */
class MailCancelClickListener implements View.OnClickListener {
	private final MailToolActivity activity;

	MailCancelClickListener(MailToolActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Nothing is sent; the screen simply closes.
		activity.finish();
	}
}
