/*
 * Shows a preference row for the boolean "LowPowerSave", which defaults to off. The value is
 * stored in both the "pwrsav" and "customdef" private preferences and read from "pwrsav". Each
 * click rereads the stored value, inverts it and calls saveChangedState. That method writes both
 * files, starts or stops the service bound to the low-power action in this package, then commits
 * both. The row image is updated to the new state after the save.
 */
package com.syvovio.powersaving.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvovio.powersaving.R;

public class LowPowerSavePreference extends Preference {

	private ImageView mLowPowerSaveImage;
	private Context mContext;

	private SharedPreferences.Editor mPrefEditor;
	private SharedPreferences.Editor customdEditor;
	private SharedPreferences customdefprefer;

	private SharedPreferences mPreference;
	/**
	 * Reused for both start and stop, so stopService addresses the same action and package that
	 * startService used.
	 */
	private Intent mIntent = new Intent();

	/**
	 * Static, so all instances share it; it is overwritten from preferences on every bind and
	 * every click.
	 */
	private static boolean bLowPowerSave;

	public LowPowerSavePreference(Context context) {
		this(context, null, 0);
		mContext = context;
	}

	public LowPowerSavePreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setLayoutResource(R.layout.low_battery_auto_power_save);
		mIntent.setAction("com.syvovio.powersaving.LowPowerService")
				.setPackage("com.syvovio.powersaving");
	}

	public LowPowerSavePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		mPreference = mContext.getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
		mPrefEditor = mPreference.edit();

		customdefprefer = mContext.getSharedPreferences("customdef",
				Context.MODE_PRIVATE);
		customdEditor = customdefprefer.edit();

		mLowPowerSaveImage = (ImageView) view
				.findViewById(R.id.low_save_image);
		bLowPowerSave = mPreference.getBoolean("LowPowerSave", false);

		if (bLowPowerSave) {
			mLowPowerSaveImage.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.switch_open));
		} else {
			mLowPowerSaveImage.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.switch_close));
		}

		LinearLayout mLowPowerSaveTotal = (LinearLayout) view
				.findViewById(R.id.low_save_total);
		mLowPowerSaveTotal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Example: the stored value is false, so the click turns the setting on; true is
				// written to both files and the service is started before the image switches to
				// the open drawable.
				bLowPowerSave = mPreference.getBoolean("LowPowerSave", false);

				if (bLowPowerSave) {
					bLowPowerSave = false;
					LowPowerSavePreference.this.saveChangedState(bLowPowerSave);

					mLowPowerSaveImage.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.switch_close));
				} else {
					bLowPowerSave = true;
					LowPowerSavePreference.this.saveChangedState(bLowPowerSave);

					mLowPowerSaveImage.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.switch_open));
				}

			}
		});
	}

	/**
	 * Both puts happen before either commit, so at the end of each call the two files hold the
	 * same value.
	 */
	private void saveChangedState(boolean bLowPowerSave) {

		if (bLowPowerSave) {
			mPrefEditor.putBoolean("LowPowerSave", true);
			customdEditor.putBoolean("LowPowerSave", true);
			mContext.startService(mIntent);
		} else {
			mPrefEditor.putBoolean("LowPowerSave", false);
			customdEditor.putBoolean("LowPowerSave", false);

			mContext.stopService(mIntent);
		}
		mPrefEditor.commit();
		customdEditor.commit();

	}

}
