package com.syvovio.powersaving;

import android.util.Log;

import javax.mail.MessagingException;

/**
 * Sends the pending feedback text, then reports on the main thread: the sent toast and the
 * screen closes, or the failure toast and the send button comes back.
 */
class MailSendRunnable implements Runnable {
	private static final String TAG = "MailSendRunnable";
	private final MailToolActivity activity;

	MailSendRunnable(MailToolActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		boolean sent;
		try {
			activity.sendMail(activity.getString(R.string.settings_feed_back), activity.pendingText);
			sent = true;
		} catch (MessagingException e) {
			Log.e(TAG, "sendMail: " + e);
			sent = false;
		}
		final boolean result = sent;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (result) {
					activity.showToast(activity, R.string.sendmail);
					activity.finish();
				} else {
					activity.showToast(activity, R.string.NewVersion_connection_failed);
					activity.findViewById(R.id.send).setEnabled(true);
				}
			}
		});
	}
}
