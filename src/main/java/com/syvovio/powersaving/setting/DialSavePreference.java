/*
 * Shows a preference row whose image follows the boolean "DialSave" in the private "pwrsav"
 * preferences, which defaults to off. Each click rereads the stored value and inverts it. It then
 * passes the new value to saveChangedState, which stores it, starts BatteryProcessService with an
 * "action" extra of "dial_save_on" or "dial_save_off", and commits. The image is switched after
 * the save so it matches what was written.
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
import com.syvovio.powersaving.service.BatteryProcessService;

public class DialSavePreference extends Preference {

	private Context mContext;
	private LinearLayout mDialSaveTotal;
	private ImageView mDialSaveImage;	
	
	private SharedPreferences.Editor mPrefEditor;
	public SharedPreferences mPreference;
	
	private Toast mToast;
	private Intent intent;
	
	private static boolean bDialSave;
	
	public DialSavePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		
		setLayoutResource(R.layout.dial_power_save);
		
		// Built once per instance and reused for every start request; each call overwrites the
		// same "action" extra before sending.
		intent = new Intent(mContext, BatteryProcessService.class);
	}
	
	public DialSavePreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		mContext = context;
	}
	
	public DialSavePreference(Context context) {
		this(context, null, 0);
		mContext = context;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		mPreference = mContext.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
		mPrefEditor = mPreference.edit();
		
		bDialSave = mPreference.getBoolean("DialSave", false);
		
		mDialSaveImage = (ImageView)view.findViewById(R.id.dial_save_image);
		
		if(bDialSave)
		{
			mDialSaveImage.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.switch_open));
		}
		else
		{
			mDialSaveImage.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.switch_close));
		}
		
		mDialSaveTotal = (LinearLayout)view.findViewById(R.id.dial_save_total);
		mDialSaveTotal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {

				// Reading preferences again, rather than relying on the static flag, keeps the
				// toggle correct if another instance or bind changed the stored value.
				bDialSave = mPreference.getBoolean("DialSave", false);
				
				if (bDialSave) {
					
					bDialSave = false;
					
					DialSavePreference.this.saveChangedState(bDialSave);
					
					mDialSaveImage.setImageDrawable(mContext
							.getResources().getDrawable(
									R.drawable.switch_close));
				} else {

					bDialSave = true;
					
					DialSavePreference.this.saveChangedState(bDialSave);
					
					mDialSaveImage.setImageDrawable(mContext
							.getResources().getDrawable(
									R.drawable.switch_open));	
				}
				
			}
		});
	}

	/**
	 * Example: the stored value is false, so the click passes true; "DialSave" becomes true and
	 * the service gets the action "dial_save_on". The service is started in both branches; only
	 * the extra differs.
	 */
	private void saveChangedState(boolean bSmartSave)
	{
		if(bSmartSave)
		{
			mPrefEditor.putBoolean("DialSave", true);
			
			intent.putExtra("action", "dial_save_on");
			mContext.startService(intent);
		}
		else
		{
			mPrefEditor.putBoolean("DialSave", false);
			
			intent.putExtra("action", "dial_save_off");
			mContext.startService(intent);
		}

		mPrefEditor.commit();
	}
	
	/**
	 * Reuses one Toast, so repeated calls replace its text instead of queueing new toasts.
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
