/*
 * Settings row that shows and toggles the "LowPowerSave" flag. It keeps the flag in two preference
 * files and starts or stops the service that answers the com.syvovio.powersaving.LowPowerService
 * action. onBindView opens the files, shows the switch image for the stored value and wires the
 * row's click. PowerSaveClickListener then flips the stored value through setLowPowerSave and
 * swaps the image. The editors exist only after onBindView, so setLowPowerSave must not run before
 * the row has been bound.
 */
package com.syvovio.powersaving;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LowPowerSavePreference extends Preference {
	Context mContext;

	/**
	 * Restricted to this package, so the same intent both starts and stops the one service.
	 */
	private Intent mIntent = new Intent();
	
     ImageView switchImage;
     
     /**
      * Static, so every instance shares the last value read or set.
      */
     static boolean isLowPowerSaveOn = false;

	SharedPreferences prefs;
	private SharedPreferences customPrefs;
	private SharedPreferences.Editor prefsEditor, customPrefsEditor;
     
     public LowPowerSavePreference(Context paramContext) {
         this(paramContext, null, 0);
         this.mContext = paramContext;
         
     }
     
     public LowPowerSavePreference(Context paramContext, AttributeSet paramAttributeSet) {
         this(paramContext, paramAttributeSet, 0);
         this.mContext = paramContext;
         
     }

     /**
      * The shorter constructors delegate here, so every instance gets the same layout and service
      * intent.
      */
     public LowPowerSavePreference(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
         super(paramContext, paramAttributeSet, paramInt);
         this.mContext = paramContext;
         
         setLayoutResource(R.layout.low_battery_auto_power_save);

         mIntent.setAction("com.syvovio.powersaving.LowPowerService");
         mIntent.setPackage("com.syvovio.powersaving");
         
     }

     /**
      * Writes the flag to both "pwrsav" and "customdef", starts the service for true or stops it
      * for false, then commits both files synchronously after either branch.
      */
     final void setLowPowerSave(boolean paramBoolean)
     {
         if (paramBoolean)
         {
		       prefsEditor.putBoolean("LowPowerSave", true);
		       customPrefsEditor.putBoolean("LowPowerSave", true);
		       mContext.startService(mIntent);
         
		       
         }
         else
        {
            prefsEditor.putBoolean("LowPowerSave", false);
            customPrefsEditor.putBoolean("LowPowerSave", false);
            mContext.stopService(mIntent);
      
         }
        prefsEditor.commit();
        customPrefsEditor.commit();
         
     }
     
     @SuppressLint("WorldWriteableFiles") @SuppressWarnings("deprecation") @Override
     protected void onBindView(View paramView)
     {
         super.onBindView(paramView);
         
         prefs = mContext.getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
         prefsEditor = prefs.edit();
         
         customPrefs = mContext.getSharedPreferences("customdef", Context.MODE_PRIVATE);
         customPrefsEditor = customPrefs.edit();
         
         switchImage = (ImageView) paramView.findViewById(R.id.low_save_image);
         
		 // The image follows the stored flag, so a fresh bind shows what is saved.
		 isLowPowerSaveOn = prefs.getBoolean("LowPowerSave", false);

         if(isLowPowerSaveOn){
			 switchImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.switch_open));
		 }else{
			 switchImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.switch_close)); 
		 }
         
         LinearLayout lowPowerLayout = (LinearLayout) paramView.findViewById(R.id.low_save_total);
         lowPowerLayout.setOnClickListener(new PowerSaveClickListener(this));
         
         
     }

    	

   
    

	/** Flips the stored low-power saving, its service and the image. */
	static class PowerSaveClickListener implements View.OnClickListener {
		private final LowPowerSavePreference preference;

		PowerSaveClickListener(LowPowerSavePreference preference) {
			this.preference = preference;
		}

		public void onClick(View v) {
			// The new state is the negation of the stored value, so a tap always toggles what is
			// saved, even if another instance changed the static field.
			isLowPowerSaveOn = !preference.prefs.getBoolean("LowPowerSave", false);
			preference.setLowPowerSave(isLowPowerSaveOn);
			preference.switchImage.setImageDrawable(preference.mContext.getResources().getDrawable(
					isLowPowerSaveOn ? R.drawable.switch_open : R.drawable.switch_close));
		}
	}
}
