/*
 * Shows a preference row whose switch and image reflect the extreme-mode skin setting, kept as
 * "ChangeExtremeSkin" in the "pwrsav" store with true as default. Each bind rereads the setting
 * into the static isExtremeSkinOn, which all instances share. A tap anywhere on the row flips that
 * flag and sets the switch, whose change listener commits the value, then redraws the image and
 * broadcasts the change.
 */
package com.syvovio.powersaving;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class ChangeExtremeSkin extends Preference implements CompoundButton.OnCheckedChangeListener {
	
	/* Storage */
    private SharedPreferences     prefs;
    private SharedPreferences.Editor prefsEditor;
    
    /* View */
    CompoundButton  switchView;
    static boolean  isExtremeSkinOn; 
    Context         mContext;
	
	public ChangeExtremeSkin(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The two shorter constructors reach this one with defStyle 0, so every instance uses this
		// layout.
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
	protected void onBindView(View view){
		super.onBindView(view);
		prefs = mContext.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        isExtremeSkinOn = prefs.getBoolean("ChangeExtremeSkin", true);
        switchView = (CompoundButton)view.findViewById(R.id.status_bar_icon_view);
        // The stored value is set before the listener is attached, so this initial setChecked does
        // not write it back.
        switchView.setChecked(isExtremeSkinOn);
        switchView.setOnCheckedChangeListener(this);
        ImageView skinImageView = (ImageView) view.findViewById(R.id.status_bar_image);
        if (isExtremeSkinOn) {
        	skinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.switch_open));
		}else {
			skinImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.switch_close));
		}
        
        LinearLayout allLayout = (LinearLayout)view.findViewById(R.id.status_bar_total);
        allLayout.setOnClickListener(new SkinToggleClickListener(this, skinImageView));
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the bound switch is handled; prefsEditor comes from the latest bind, so onBindView
		// must have run first.
		if (buttonView == switchView) {
			if(isChecked) {
				prefsEditor.putBoolean("ChangeExtremeSkin", true);
			}else {
				prefsEditor.putBoolean("ChangeExtremeSkin", false);
			}
			prefsEditor.commit();
		}
	}

	/** Flips the skin through the switch, whose listener stores it, and tells the others. */
	static class SkinToggleClickListener implements View.OnClickListener {
		private final ChangeExtremeSkin preference;
		private final ImageView image;

		SkinToggleClickListener(ChangeExtremeSkin preference, ImageView image) {
			this.preference = preference;
			this.image = image;
		}

		public void onClick(View v) {
			isExtremeSkinOn = !isExtremeSkinOn;
			preference.switchView.setChecked(isExtremeSkinOn);
			image.setImageDrawable(preference.mContext.getResources().getDrawable(
					isExtremeSkinOn ? R.drawable.switch_open : R.drawable.switch_close));
			preference.mContext.sendBroadcast(new Intent("com.syvovio.powersaving.ExtremeSkinChange"));
		}
	}
}
