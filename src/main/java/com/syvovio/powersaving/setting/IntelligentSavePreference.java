/*
 * Shows a preference row for the boolean "IntelligentSave", which defaults to off. The value is
 * written to two private preference files, "pwrsav" and "customdef", but only "pwrsav" is read. A
 * click rereads that value, inverts it and passes it to saveChangedState. That method writes both
 * files, starts or stops the service matched by the screen-service action in this package, and
 * commits both editors. Turning the setting on also shows a toast.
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
import android.widget.Toast;

import com.syvovio.powersaving.R;

public class IntelligentSavePreference extends Preference {

	private LinearLayout mIntelligentSaveTotal;
	private ImageView mIntelligentSaveImage;

	private SharedPreferences.Editor mPrefEditor;
	private SharedPreferences.Editor customdEditor;
	public SharedPreferences mPreference;
	private SharedPreferences customdefprefer;

	private Toast mToast;
	/**
	 * Targets the service by action and explicit package; it is set up in the three-argument
	 * constructor, which the other two constructors chain to.
	 */
	private Intent intent = new Intent();
	private Context mContext;

	private static boolean bSmartSave;

	public IntelligentSavePreference(Context context) {
		this(context, null, 0);
		mContext = context;
	}

	public IntelligentSavePreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setLayoutResource(R.layout.intelligent_sleep_power_save);
		intent.setAction("com.syvovio.powersaving.ScreenService")
				.setPackage("com.syvovio.powersaving");
	}

	public IntelligentSavePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		mPreference = mContext.getSharedPreferences("pwrsav",
				Context.MODE_PRIVATE);
		mPrefEditor = mPreference.edit();

		// customdef keeps a second copy of the same key; it is only written here, never read.
		customdefprefer = mContext.getSharedPreferences("customdef",
				Context.MODE_PRIVATE);
		customdEditor = customdefprefer.edit();

		bSmartSave = mPreference.getBoolean("IntelligentSave", false);

		mIntelligentSaveImage = (ImageView) view
				.findViewById(R.id.intelligent_save_image);

		if (bSmartSave) {
			mIntelligentSaveImage.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.switch_open));
		} else {
			mIntelligentSaveImage.setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.switch_close));
		}

		mIntelligentSaveTotal = (LinearLayout) view
				.findViewById(R.id.intelligent_save_total);
		mIntelligentSaveTotal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Rereads the stored value so the toggle flips what was last committed, not a
				// static copy that all instances share.
				bSmartSave = mPreference.getBoolean("IntelligentSave", false);

				if (bSmartSave) {
					bSmartSave = false;
					IntelligentSavePreference.this
							.saveChangedState(bSmartSave);

					mIntelligentSaveImage.setImageDrawable(mContext
							.getResources().getDrawable(
									R.drawable.switch_close));
				} else {
					bSmartSave = true;
					IntelligentSavePreference.this
							.saveChangedState(bSmartSave);
					mIntelligentSaveImage.setImageDrawable(mContext
							.getResources().getDrawable(
									R.drawable.switch_open));
				}

			}
		});
	}

	/**
	 * Example: the stored value is true, so the click passes false; both files get false,
	 * stopService is called, no toast is shown, and both editors commit.
	 */
	private void saveChangedState(boolean bSmartSave) {

		if (bSmartSave) {
			mPrefEditor.putBoolean("IntelligentSave", true);
			customdEditor.putBoolean("IntelligentSave", true);
			ShowToast(R.string.settings_intelligent_sleep_toast);

			mContext.startService(intent);
			
		} else {
			mPrefEditor.putBoolean("IntelligentSave", false);
			customdEditor.putBoolean("IntelligentSave", false);

			mContext.stopService(intent);
		}

		mPrefEditor.commit();
		customdEditor.commit();
	}

	/**
	 * Keeps a single Toast and only swaps its text on later calls, so quick repeated toggles do
	 * not stack toasts.
	 */
	private void ShowToast(int StringInt) {

		if (mToast == null) {
			mToast = Toast.makeText(mContext, StringInt, Toast.LENGTH_LONG);
		} else {
			mToast.setText(StringInt);
		}
		mToast.show();
	}

}
