/*
 * Shows a settings row whose switch turns a status-bar battery service on or off, and keeps that
 * choice in the "pwrsav" preferences under "StatusBar". When the row is bound, it reads the saved
 * flag and sets the switch, its image and mFlagSwitch to match. A tap anywhere on the row flips
 * mFlagSwitch and posts a message to mCheckChangedHandler. The handler swaps the image and changes
 * the switch, and onCheckedChanged then saves the flag and starts or stops the service named by
 * mIntent.
 */
package com.syvovio.powersaving;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

// 电池状态栏显示设置界面的控制类
public class StatusBarShow extends Preference implements
		CompoundButton.OnCheckedChangeListener {
	private Context mContext;
	private SharedPreferences.Editor mPrefEditor;
	private SharedPreferences mPreference;
	private CompoundButton mNotificationBar;
	private ImageView mNotificationImage;
	private LinearLayout mNotificationTotal;
	private Intent mIntent = new Intent();
	/**
	 * Mirrors the switch for taps on the whole row: 0 means currently on, and -1 means currently
	 * off.
	 */
	private int mFlagSwitch = 0;

	public StatusBarShow(Context context) {
		this(context, null, 0);
		mContext = context;

	}

	public StatusBarShow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	public StatusBarShow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setLayoutResource(R.layout.status_bar_icon_view);
		// The intent has an explicit package, so startService and stopService in onCheckedChanged
		// reach only this app's service.
		mIntent.setAction("com.syvovio.powersaving.StatusBarShowService")
				.setPackage("com.syvovio.powersaving");
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		mNotificationBar = (CompoundButton) view
				.findViewById(R.id.status_bar_icon_view);

		mPreference = mContext.getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
		mPrefEditor = mPreference.edit();

		boolean checked = mPreference.getBoolean("StatusBar", false);

		// This runs before the listener is attached just below, so rebinding the view restores the
		// saved state without starting or stopping the service again.
		mNotificationBar.setChecked(checked);

		mFlagSwitch = checked ? 0 : -1;

		mNotificationBar.setOnCheckedChangeListener(this);

		mNotificationImage = (ImageView) view
				.findViewById(R.id.status_bar_image);

		if (checked) {
			mNotificationImage.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.switch_open));
		} else {
			mNotificationImage.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.switch_close));
		}

		mNotificationTotal = (LinearLayout) view
				.findViewById(R.id.status_bar_total);

		mNotificationTotal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// If the row was on (0), message 1 turns it off; otherwise message 2 turns it on.
				if (mFlagSwitch == 0) {
					mFlagSwitch = -1;
					mCheckChangedHandler.sendEmptyMessage(1);
				} else {
					mFlagSwitch = 0;
					mCheckChangedHandler.sendEmptyMessage(2);
				}

			}
		});

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mNotificationBar) {
			// Only the switch bound in onBindView is handled. The flag is committed right away, so
			// the next bind reads the new state.
			if (isChecked) {
				mPrefEditor.putBoolean("StatusBar", true);
				mContext.startService(mIntent);
			} else {
				mPrefEditor.putBoolean("StatusBar", false);
				mContext.stopService(mIntent);
			}
			mPrefEditor.commit();

		}
	}

	/**
	 * This handler is built with the looper of the thread that constructs the preference, and it
	 * changes the views there. Calling setChecked fires onCheckedChanged, which saves the flag and
	 * starts or stops the service.
	 */
	Handler mCheckChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mNotificationImage.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.switch_close));
				mNotificationBar.setChecked(false);
				break;
			case 2:
				mNotificationImage.setImageDrawable(mContext.getResources()
						.getDrawable(R.drawable.switch_open));

				mNotificationBar.setChecked(true);
				break;
			}
		}
	};
}
