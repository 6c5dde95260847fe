/*
 * Shows a preference row that toggles a home-screen shortcut to BaticonAnimActivity, tracked by
 * the boolean "ShortCut" in the private "pwrsav" preferences, which defaults to off. Unlike rows
 * that reread preferences on click, this listener flips the static flag loaded at bind time.
 * saveChangedState stores the new value, sends either one install broadcast or two uninstall
 * broadcasts, then commits. Install and uninstall use the same name string and the same target
 * intent, so removal describes the same shortcut that was added.
 */
package com.syvovio.powersaving.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.view.BaticonAnimActivity;

public class ShortCutPreference extends Preference {

	private Context mContext;
	private SharedPreferences.Editor mPrefEditor;
	private SharedPreferences mPreference;
	/**
	 * Built once with an explicit component, action and default category; it is the shortcut's
	 * target in both install and uninstall broadcasts.
	 */
	private Intent shortActivityIntent;

	private ImageView mShortCutImage;

	/**
	 * Static and read only at bind, so a click toggles the value from the last bind or click
	 * rather than the stored one.
	 */
	private static boolean bShortCut;

	private BatteryClient batClient;

	public ShortCutPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mContext = context;

		setLayoutResource(R.layout.short_cut_powersaving);

		shortActivityIntent = new Intent(context, BaticonAnimActivity.class);
		shortActivityIntent.setAction("com.syvovio.powersaving.BaticonAnimActivity");
		shortActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
	}

	public ShortCutPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	public ShortCutPreference(Context context) {
		this(context, null, 0);
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		mPreference = mContext.getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
		mPrefEditor = mPreference.edit();

		mShortCutImage = (ImageView) view.findViewById(R.id.short_cut_image);
		bShortCut = mPreference.getBoolean("ShortCut", false);

		if (bShortCut) {
			mShortCutImage.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.switch_open));
		} else {
			mShortCutImage.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.switch_close));
		}

		LinearLayout mShortCutTotal = (LinearLayout) view
				.findViewById(R.id.short_cut_total);

		mShortCutTotal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Example: the row binds with false; the first click sets true, stores it and
				// sends the install broadcast; a second click sets false and sends both uninstall
				// broadcasts.
				if (bShortCut) {
					bShortCut = false;
					ShortCutPreference.this.saveChangedState(bShortCut);
					mShortCutImage.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.switch_close));
				} else {
					bShortCut = true;
					ShortCutPreference.this.saveChangedState(bShortCut);
					mShortCutImage.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.switch_open));
				}
			}
		});

	}

	private void saveChangedState(boolean isShortCut) {
		if (isShortCut) {
			mPrefEditor.putBoolean("ShortCut", true);
			createShortCut();
		} else {
			mPrefEditor.putBoolean("ShortCut", false);
			deleteShortCut();
		}
		mPrefEditor.commit();
	}

	private void createShortCut() {
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// Setting "duplicate" to false asks the launcher not to add a second copy if the shortcut
		// already exists.
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getString(R.string.short_cut_oneshot));

		// The icon is passed as a resource reference from the application context rather than as a
		// bitmap.
		Parcelable icon = Intent.ShortcutIconResource.fromContext(mContext.getApplicationContext(), R.drawable.short_cut_oneshot);
		
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				shortActivityIntent);
		mContext.sendBroadcast(shortcutintent);
	}

	/**
	 * Sends the removal twice with different actions, one launcher-specific and one generic; each
	 * carries both the standard name extra and a "label" extra with the same text.
	 */
	private void deleteShortCut() {

		Intent shortcut = new Intent(
				"com.aliyun.homeshell.action.UNINSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getString(R.string.short_cut_oneshot));
		shortcut.putExtra("label", mContext.getString(R.string.short_cut_oneshot));

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, this.shortActivityIntent);

		mContext.sendBroadcast(shortcut);

		Intent shortcutNormal = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		shortcutNormal.putExtra(Intent.EXTRA_SHORTCUT_NAME, mContext.getString(R.string.short_cut_oneshot));
		shortcutNormal.putExtra("label",  mContext.getString(R.string.short_cut_oneshot));

		shortcutNormal.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
				this.shortActivityIntent);

		mContext.sendBroadcast(shortcutNormal);
	}

}
