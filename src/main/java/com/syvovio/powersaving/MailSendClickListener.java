package com.syvovio.powersaving;

import android.view.View;

/**
 * Reads the contact and the feedback text, builds the mail body and hands it to the activity's
 * text runnable on a worker thread. Empty feedback is refused with the input prompt.
 */
class MailSendClickListener implements View.OnClickListener {
	private final MailToolActivity activity;

	MailSendClickListener(MailToolActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String content = activity.contentField.getTrimmedText();
		if (content.length() == 0) {
			activity.showToast(activity, R.string.input);
			return;
		}
		activity.pendingText = "";
		activity.pendingText += activity.getString(R.string.contact) + ": "
				+ activity.contactField.getTrimmedText() + "\n";
		activity.pendingText += content;
		v.setEnabled(false);
		new Thread(activity.textRunnable).start();
	}
}
