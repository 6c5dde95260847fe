/*
 * Builds the app's settings screen from an XML preference resource and trims it at startup: the
 * night power-save entry is removed unless the hardware check passes, the skin entry is removed on
 * small screens, and the shortcut entry is removed unless its state check passes. Click listeners
 * open other screens, start a version check or launch the feedback screen. After the switch-mode
 * screen returns, onActivityResult raises a flag, and the next window focus change reads stored
 * booleans from the "pwrsav" preferences file and redraws the switch images in the list rows. The
 * dialog helpers show, cancel or hide pBar, each guarded against null and exceptions.
 */
package com.syvovio.powersaving.view;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvovio.powersaving.BatteryClient;
import com.syvovio.powersaving.MailToolActivity;
import com.syvovio.powersaving.OneShotSaving;
import com.syvovio.powersaving.PowerApplication;
import com.syvovio.powersaving.R;
import com.syvovio.powersaving.setting.VersionUpdate;
import com.syvovio.powersaving.util.PowerConsumptionControl;

public class SettingsActivity extends PreferenceActivity{
    private static final String TAG = "SettingsActivity";
    
    private Toast mToast;
    private static final float BIG_FRONZE_SIZE = 1.25f;
    private BatteryClient mBatteryClient;
    private Preference mSelfStartupAppPreference,mProtectedApp;    
    /**
     * Request code for the switch-mode screen; onActivityResult compares against it to decide
     * whether the switch rows need redrawing.
     */
    private static final int SWITCH_ON_TIME = 1; 
    public static final String UPDATE_SAVENAME_POWERSAVING = "PowerSaving.apk";
    public static final String UPDATE_APKNAME = "PowerSaving.apk";
    private ProgressDialog pBar;
    /**
     * Set by onActivityResult and cleared by onWindowFocusChanged, so one return from the
     * switch-mode screen causes exactly one refresh.
     */
    private boolean FLAG_SWITCH_ON_TIME = false;
    private PowerConsumptionControl mPowerControl;
    private OneShotSaving oneShot;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, because those lookups search the hierarchy this
        // inflates.
        addPreferencesFromResource(R.xml.settings);
        mBatteryClient = BatteryClient.getInstance(getBaseContext(), null);
        getListView().setSelector(R.drawable.item_back_selector);
        // Clears only the left and right padding; the existing top and bottom padding are read
        // back and kept.
        getListView().setPadding(0, getListView().getPaddingTop(), 0,
                getListView().getPaddingBottom());
        getListView().setDivider(null);
        
        Preference mSwitchOnTimeMode = (Preference) findPreference("switch_on_time_mode_key");
        mSwitchOnTimeMode.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference arg0) {
                        Intent intent = new Intent(SettingsActivity.this,
                                SwitchModeActivity.class);
                        // Started for a result so that onActivityResult receives request code 1
                        // when this screen closes.
                        startActivityForResult(intent , SWITCH_ON_TIME);
                        return true;
                    }
                });
        Preference mNightIntelligentSave = (Preference)findPreference("night_intelligent_power_save");
        Preference mNightIntelligentSplit = (Preference)findPreference("night_intelligent_splitline");
        PreferenceCategory prefCategory = (PreferenceCategory)findPreference("power_save_set");
        mPowerControl = new PowerConsumptionControl();
        // The two preferences were looked up before removal, so the local references stay usable
        // and the listener set on mNightIntelligentSave below is still attached to the detached
        // object.
        if(!mPowerControl.isHardWareMTK()){
            Log.e(TAG,"remove mNightIntelligentSave");
            prefCategory.removePreference(mNightIntelligentSave);
            prefCategory.removePreference(mNightIntelligentSplit);
        }
        
        // The small-screen flag is read from the application object; when it is set, the skin
        // entry and its split line are removed from the "others" category.
        boolean isSmallScreen = ((PowerApplication)this.getApplication()).bSmallScreen;
        if (isSmallScreen) {
            Log.e(TAG,"remove mNightIntelligentSave");
            Preference mChangeSkin = (Preference)findPreference("change_skin");
            Preference mChangeSkinSplit = (Preference)findPreference("change_skin_splitline");
            PreferenceCategory CategoryChangeSkin = (PreferenceCategory)findPreference("others");
            CategoryChangeSkin.removePreference(mChangeSkin);
            CategoryChangeSkin.removePreference(mChangeSkinSplit);
        }
        
        mNightIntelligentSave.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference arg0) {
                        // The target screen is chosen by the action string alone, so whichever
                        // installed app declares that action handles the click.
                        Intent intent = new Intent("com.android.settings.SCHEDULE_POWER_ON_OFF_SETTING");
                        startActivity(intent);
                        return true;
                    }
                });
        Preference mFeedBack = (Preference) findPreference("feed_back");
        mFeedBack.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() { 
                    public boolean onPreferenceClick(Preference arg0) { 
                        startFeedBack();
                        // Returning false reports the click as unhandled, so the default
                        // preference handling runs after the feedback screen is started.
                        return false;
                    }
                });
        
        // The shortcut entry and its split line share the "power_save_set" category with the night
        // entry, which is looked up again here.
        if(!mPowerControl.getShortCutState(this)){
            PreferenceCategory prefCategoryOthers = (PreferenceCategory)findPreference("power_save_set");
            Preference mShortCut = (Preference)findPreference("short_cut_oneshot");
            Preference mShortCutSplit = (Preference)findPreference("short_cut_splitline");
            prefCategoryOthers.removePreference(mShortCut);
            prefCategoryOthers.removePreference(mShortCutSplit);
        }
        findPreference("update").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference arg0) {
                        // Each click creates a new VersionUpdate bound to this activity, so no
                        // check state carries over between clicks.
                        new VersionUpdate(SettingsActivity.this).checkVersion(
                                "http://update.example:8080/json/powersaving", UPDATE_SAVENAME_POWERSAVING, true);
                        return true;
                    }
                });
        Preference mUserTips = (Preference) findPreference("user_tips");
    	mUserTips.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() { 
                    public boolean onPreferenceClick(Preference arg0) {
                    	Intent intent = new Intent(SettingsActivity.this, UserTipsActivity.class);
                        startActivity(intent);
                        return false;
                    } 
                });
    	
    	// getActionBar can return null when the theme has no action bar, so the inflated title
    	// view is installed only when one exists, filling it in both directions.
    	ActionBar actionBar = getActionBar();
        if(actionBar!=null){
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = (LayoutInflater) this .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflator.inflate(R.layout.title, null);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
                    ActionBar.LayoutParams.FILL_PARENT);
            actionBar.setCustomView(v, layout);
            TextView tvTitle = ( TextView ) v.findViewById(R.id.title_text); 
            tvTitle.setText(R.string.settings_title);
        }
		// The back control belongs to the activity's content layout, not the action bar title;
		// tapping it closes the screen.
		LinearLayout mSettingBack = (LinearLayout) findViewById(R.id.set_back);
		mSettingBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
		});
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The refresh runs here rather than in onActivityResult, so it happens once this window
        // has focus again. The flag is then cleared so later focus changes skip it.
        if(FLAG_SWITCH_ON_TIME){
            updateLowAndIntelligent();
            FLAG_SWITCH_ON_TIME = false;
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void startFeedBack() {
        Intent intent = new Intent(getApplicationContext(), MailToolActivity.class);
        startActivity(intent);
    }
    
    /**
     * A single Toast is reused, so a second call replaces the text of the one already shown
     * instead of queuing another.
     */
    private void ShowToast(int StringInt) {
        if (mToast == null) {
            mToast = Toast.makeText(getBaseContext(), StringInt, Toast.LENGTH_LONG);
        } else {
            mToast.setText(StringInt);
        }
        mToast.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code clears the flag, so only a return from the switch-mode screen
        // triggers the redraw.
        if (requestCode == SWITCH_ON_TIME) {
            FLAG_SWITCH_ON_TIME = true;
        } else {
            FLAG_SWITCH_ON_TIME = false;
        }
    }
   
    // Refreshes the switch images of the visible low-power and intelligent-save rows.
    private void updateLowAndIntelligent() {
        SharedPreferences Preference = getSharedPreferences("pwrsav", Context.MODE_PRIVATE);
        int FirstVisiblePosition = getListView().getFirstVisiblePosition();
        int LastVisiblePosition = getListView().getLastVisiblePosition();
        // For example, rows 3 through 7 visible gives 7 - 3 + 1 = 5, and getChildAt then indexes
        // children 0 to 4, which are counted from the first visible row.
        int VisiblePositionNum = LastVisiblePosition - FirstVisiblePosition + 1;
        boolean isLowPowerSaveUpdate = false;
        boolean isIntelligentSaveUpdate = false;
        ListView settingListView = getListView();
        for (int i = 0; i < VisiblePositionNum; i++) {
            View tempView = settingListView.getChildAt(i);
            ImageView tempImageView;
            // Each image id is searched only until it is found once. The continue stops a row that
            // matched the low-power image from also being checked for the intelligent image.
            if (!isLowPowerSaveUpdate) {
                tempImageView = (ImageView) tempView.findViewById(R.id.low_save_image);
                if (tempImageView != null) {
                    boolean bLowPowerSave =
                            Preference.getBoolean("LowPowerSave", false);
                    setSwitchState(tempImageView, bLowPowerSave);
                    isLowPowerSaveUpdate = true;
                    continue;
                }
            }
            if (!isIntelligentSaveUpdate) {
                tempImageView = (ImageView) tempView.findViewById(R.id.intelligent_save_image);
                if (tempImageView != null) {
                    boolean bIntelligentSave =
                            Preference.getBoolean("IntelligentSave", false);
                    setSwitchState(tempImageView, bIntelligentSave);
                    isIntelligentSaveUpdate = true;
                    continue;
                }
            }
            // Stops scanning once both images are updated. If neither appears among the visible
            // rows, nothing changes.
            if(isLowPowerSaveUpdate && isIntelligentSaveUpdate){
                break;
            }
        }
    }
    
    /**
     * The open or closed drawable is picked from the boolean and replaces whatever image the view
     * held.
     */
    private void setSwitchState(ImageView SwitchView, boolean state) {
        if (state) {
            SwitchView.setImageDrawable(getResources().getDrawable(R.drawable.switch_open));
        } else {
            SwitchView.setImageDrawable(getResources().getDrawable(R.drawable.switch_close));
        }
    }
    
    public void getDialogShow() {
        try {
            Log.e(TAG, "getDialogShow()");
            // Without a dialog object the call does nothing. Any exception thrown while showing is
            // caught and logged at info level.
            if (pBar != null) {
                Log.e(TAG, "pBar.show()");
                pBar.show();
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }
    
    public void getDialogCancel() {
        try {
            Log.e(TAG, "getDialogCancel()");
            if (pBar != null) {
                // The dialog is cancelled only if it still has a window.
                if (pBar.getWindow() != null) {
                    pBar.cancel();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    public void getDialogHide() {
        try {
            Log.e(TAG, "getDialogShow()");
            if (pBar != null) {
                // hide only makes the dialog invisible and keeps it for a later show, while cancel
                // in getDialogCancel dismisses it.
                if (pBar.getWindow() != null) {
                    pBar.hide();
                }
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }
    
}
