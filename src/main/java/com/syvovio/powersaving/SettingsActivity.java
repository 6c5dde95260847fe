/*
 * Builds the settings screen from a preference XML, restyles its list and action bar, and wires
 * each preference to a small static listener that calls back into the activity. Timed-mode clicks
 * start SwitchModeActivity with request code 1. onActivityResult then raises returnedFromActivity,
 * and the next window-focus change repaints the two switch images from the "pwrsav" preferences.
 * The update entry lazily creates one VersionUpdate, which onPause releases, so each resume starts
 * without one. OneShotSaving is built in onCreate, and its initNotStopApp runs there and again on
 * every onResume.
 */
package com.syvovio.powersaving;

import android.app.ActionBar;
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

import com.syvovio.powersaving.setting.VersionUpdate;

//设置Activity类
public class SettingsActivity extends PreferenceActivity {
    
    private OneShotSaving settingsController;             //功能控制对象

    private boolean returnedFromActivity = false;       // 是否是从其他Activity返回此Activity
    
    private Toast toast;       // toast提醒
    
    /**
     * Reuses one Toast: the first call creates it and later calls only swap its text and show it
     * again, so rapid taps refresh a single long toast instead of queuing several.
     */
    private void showToast(int message) {
        if (toast == null) {
            toast = Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG);
        } else {
            toast.setText(message);
        }
        toast.show();
    }
    
    /**
     * Picks the open or closed switch drawable from the flag; refreshSwitchImages uses it for the
     * two list rows it repaints.
     */
    private void setSwitchImage(ImageView imageView, boolean isOpen) {
        if (isOpen) {
            imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_open));
        } else {
            imageView.setImageDrawable(getResources().getDrawable(
                    R.drawable.switch_close));
        }
    }

    /**打开邮件工具
     */
    final void openMailTool() {
        startActivity(new Intent(getApplicationContext(), MailToolActivity.class));
    }
    
    /**刷新首选项图片
     */
    private void refreshSwitchImages() {
        // Reads the two switch flags from the same "pwrsav" file the other screens use; a missing
        // key counts as off.
        SharedPreferences preferences = getSharedPreferences("pwrsav",
                Context.MODE_PRIVATE);
        
        // getChildAt indexes only the rows on screen, counted from the first visible one, so count
        // is the number of visible rows; e.g. positions 2 to 6 give 5 children at indexes 0 to 4.
        // Rows scrolled off screen are not repainted.
        int firstVisiblePosition = getListView().getFirstVisiblePosition();
        int count = getListView().getLastVisiblePosition() - firstVisiblePosition + 1;
        // Each image is set at most once; these flags keep a later row carrying the same view id
        // from being painted again.
        boolean lowPowerSetsImaged = false;
        boolean smartSetImaged = false;
        ListView listView = getListView();
        for (int index = 0; index < count; ++index) {
            View v = listView.getChildAt(index);
            ImageView switchImage;
            // The assignment inside the condition keeps the found view, so the lookup and its null
            // test happen in one step.
            if (!lowPowerSetsImaged
                    && (switchImage = (ImageView) v.findViewById(R.id.low_save_image)) != null) {
                setSwitchImage(switchImage,
                        preferences.getBoolean("LowPowerSave", false));
                lowPowerSetsImaged = true;
            } else {
                if (!smartSetImaged
                        && (switchImage = (ImageView) v.findViewById(R.id.intelligent_save_image)) != null) {
                    setSwitchImage(switchImage,
                            preferences.getBoolean("IntelligentSave", false));
                    smartSetImaged = true;
                }
                // Once both images are painted, the remaining visible rows need not be searched.
                if (lowPowerSetsImaged && smartSetImaged) {
                    return;
                }
            }
        }
    }
    
    private VersionUpdate versionUpdate = null; //版本更新对象
    
    // 检测版本更新
    final void update() {
        Log.i("SettingsActivity", "checkVersion");
        // Creates the VersionUpdate on first use, or after releaseVersionUpdate cleared it; the
        // same object then serves repeated taps until the next pause.
        if (versionUpdate == null) {
            versionUpdate = new VersionUpdate(this);
            Log.i("SettingsActivity", "new versionUpdate");
        }
        
        if (versionUpdate != null) {
            Log.i("SettingsActivity", "mark1");
            // When isDownloadingNow() returns 0 and bIsEnable is true, the existing dialog is
            // shown again with a downloading toast instead of starting another check; any other
            // combination starts a fresh version check.
            if (versionUpdate.isDownloadingNow() == 0 && true == versionUpdate.bIsEnable) {
                Log.i("SettingsActivity", "is Downloading");
                versionUpdate.getDialogShow();
                showToast(R.string.downloading);
            } else {
                Log.i("SettingsActivity", "checkVersion");
                versionUpdate.checkVersion("http://update.example:8080/json/powersaving",
                        "PowerSaving.apk",
                        false);
            }
        }
    }
    
    // 释放版本更新对象
    protected void releaseVersionUpdate() {
        // Stops the worker thread and cancels any dialog before dropping the reference, so a later
        // update() builds a new object.
        if (null != versionUpdate) {
            versionUpdate.prepareCloseThread();
            versionUpdate.getDialogCancel();
            versionUpdate = null;
        }
    }
 
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from ClockModeClickListener; any other result clears the flag so an
        // older pending repaint is not carried over.
        if (requestCode == 1) {
            returnedFromActivity = true;
        } else {
            returnedFromActivity = false;
        }
    }
    
    /**
     * Built in onCreate to ask isMtkHardware(), which decides whether the night scheduling entry
     * stays in the list.
     */
    private PowerConsumptionControl powerConsumptionControl;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        
        getListView().setSelector(R.drawable.item_back_selector);       //设置背景选项
        getListView().setPadding(0, getListView().getPaddingTop(), 0, getListView().getPaddingBottom());       //左右间距为0
        getListView().setDivider(null);     //不显示分割线
        
        // 设置定时切换模式监听器
        findPreference("switch_on_time_mode_key").setOnPreferenceClickListener(
                new ClockModeClickListener(this));
        
        // 设置省电监听器
        Preference mNightIntelligentSave = findPreference("night_intelligent_power_save");
        Preference mNightSplitLine = findPreference("night_intelligent_splitline");
        PreferenceCategory mCategory = (PreferenceCategory) findPreference("power_save_set");
        powerConsumptionControl = new PowerConsumptionControl();
        // When isMtkHardware() returns false, the night scheduling entry and its divider are
        // removed from the category; the click listener below is attached in both cases.
        if (!powerConsumptionControl.isMtkHardware()) {
            Log.e("PowerSaving: ", "remove mNightIntelligentSave");
            mCategory.removePreference(mNightIntelligentSave);
            mCategory.removePreference(mNightSplitLine);
        }
        mNightIntelligentSave.setOnPreferenceClickListener(
                new NightSaveClickListener(this));
        
        // 设置反馈监听器
        findPreference("feed_back").setOnPreferenceClickListener(
                new FeedBackClickListener(this));
       
        // 设置更新监听器
        findPreference("update").setOnPreferenceClickListener(new UpdateClickListener(
                this));
        // 设置温馨提示
        findPreference("user_tips").setOnPreferenceClickListener(
                new UserTipsClickListener(this));
        
        // getActionBar can return null, for example under a theme without an action bar, so the
        // custom title view is installed only when a bar exists.
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.title, null);
            mActionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            TextView mTitleTv = (TextView) v.findViewById(R.id.title_text);
            mTitleTv.setText(R.string.settings_title);
        }
        
        //设置返回事件
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.set_back);
        backLayout.setOnClickListener(new BackClickListener(this));

        // 设置类初始化
        settingsController = new OneShotSaving(this);
        // initNotStopApp runs here with the activity and again in onResume with the base context,
        // so the first launch runs it twice.
        settingsController.initNotStopApp(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on every pause cancels a pending update dialog and stops the version thread
        // whenever the screen is left; a later tap starts over.
        releaseVersionUpdate();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        settingsController.initNotStopApp(getBaseContext());
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Repaints once focus returns after the timed-mode screen closes, then clears the flag so
        // ordinary focus changes do not re-read the preferences.
        if (returnedFromActivity) {
            refreshSwitchImages();
            returnedFromActivity = false;
        }
    }
    

    /** Opens timed mode switching; its return refreshes the switch images (request 1). */
    static class ClockModeClickListener implements Preference.OnPreferenceClickListener {
        private final SettingsActivity activity;

        ClockModeClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public boolean onPreferenceClick(Preference preference) {
            activity.startActivityForResult(new Intent(activity, SwitchModeActivity.class), 1);
            // Returning true tells the preference framework the click is handled, so no default
            // action follows; the other preference listeners do the same.
            return true;
        }
    }

    /** Opens the platform's scheduled power on/off settings. */
    static class NightSaveClickListener implements Preference.OnPreferenceClickListener {
        private final SettingsActivity activity;

        NightSaveClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public boolean onPreferenceClick(Preference preference) {
            activity.startActivity(new Intent("com.android.settings.SCHEDULE_POWER_ON_OFF_SETTING"));
            return true;
        }
    }

    /**
     * Sends feedback taps to openMailTool, which starts MailToolActivity.
     */
    static class FeedBackClickListener implements Preference.OnPreferenceClickListener {
        private final SettingsActivity activity;

        FeedBackClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public boolean onPreferenceClick(Preference preference) {
            activity.openMailTool();
            return true;
        }
    }

    /**
     * Update taps run update(): it either re-shows a running download or starts a version check.
     */
    static class UpdateClickListener implements Preference.OnPreferenceClickListener {
        private final SettingsActivity activity;

        UpdateClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public boolean onPreferenceClick(Preference preference) {
            activity.update();
            return true;
        }
    }

    /**
     * Opens the user tips screen.
     */
    static class UserTipsClickListener implements Preference.OnPreferenceClickListener {
        private final SettingsActivity activity;

        UserTipsClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public boolean onPreferenceClick(Preference preference) {
            activity.startActivity(new Intent(activity, UserTipsActivity.class));
            return true;
        }
    }

    /**
     * Back control in the custom title: it finishes this activity, and the resulting onPause
     * releases any version update.
     */
    static class BackClickListener implements View.OnClickListener {
        private final SettingsActivity activity;

        BackClickListener(SettingsActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.finish();
        }
    }
}
