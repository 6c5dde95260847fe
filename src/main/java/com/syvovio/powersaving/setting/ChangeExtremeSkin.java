/*
 * Shows a preference row whose switch and image follow the boolean "ChangeExtremeSkin" in the
 * private "pwrsav" preferences, which defaults to on. Binding reads the stored value into a static
 * flag. A click on the row flips that flag, the switch and the image, then sends the
 * "ExtremeSkinChange" broadcast. Saving happens indirectly: flipping the switch fires
 * onCheckedChanged, which writes and commits the new value.
 */
package com.syvovio.powersaving.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvovio.powersaving.R;

public class ChangeExtremeSkin extends Preference implements CompoundButton.OnCheckedChangeListener {
	
	private CompoundButton mSwitchButton;

	private SharedPreferences.Editor mPrefEditor;
	
	private SharedPreferences mPreference;
	
	private Context mContext;

	/**
	 * Static, so every instance and the click listener see the same value; it is reloaded from
	 * preferences on each bind.
	 */
	private static boolean isBlue;

	public ChangeExtremeSkin(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
		setLayoutResource(R.layout.status_bar_icon_view);
		
		mContext = context;
	}

	public ChangeExtremeSkin(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}

	public ChangeExtremeSkin(Context context) {
		this(context, null, 0);
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		mPreference = mContext.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		mPrefEditor = mPreference.edit();

		isBlue = mPreference.getBoolean("ChangeExtremeSkin", true);

		mSwitchButton = (CompoundButton) view.findViewById(R.id.status_bar_icon_view);
		// The checked state is set before the listener is attached, so restoring the stored value
		// on bind does not trigger a write back.
		mSwitchButton.setChecked(isBlue);
		mSwitchButton.setOnCheckedChangeListener(this);
		
		final ImageView mSwitchImage = (ImageView) view.findViewById(R.id.status_bar_image);
		if(isBlue) {
			mSwitchImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.switch_open));
		} else {
			mSwitchImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.switch_close));
		}
		
		LinearLayout mCeTotal = (LinearLayout) view.findViewById(R.id.status_bar_total);
		mCeTotal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Example: the stored value is true, so isBlue starts true; a click sets it to
				// false, and setChecked(false) calls onCheckedChanged, which commits false before
				// the broadcast goes out.
				if(isBlue) {
					isBlue = false;
					mSwitchButton.setChecked(false);
					mSwitchImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.switch_close));
				} else {
					isBlue = true;
					mSwitchButton.setChecked(true);
					mSwitchImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.switch_open));
				}
				
				Intent mIntent = new Intent();
				mIntent.setAction("com.syvovio.powersaving.ExtremeSkinChange");
				mContext.sendBroadcast(mIntent);
			}
		});

	}

	/**
	 * The parameter shadows the static field and holds the button's new state; events from any
	 * other button are ignored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isBlue) {
		if (buttonView == mSwitchButton) {
			if (isBlue) {
				mPrefEditor.putBoolean("ChangeExtremeSkin", true);
			} else {
				mPrefEditor.putBoolean("ChangeExtremeSkin", false);
			}
			mPrefEditor.commit();
		} 
	}

}
