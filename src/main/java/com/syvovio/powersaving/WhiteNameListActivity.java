/*
 * Builds the screen where the user picks which launcher apps may keep starting in the background,
 * and pushes each choice to WhiteListStore and BatteryClient. onCreate shows a wait dialog and
 * starts AppLoaderThread, which runs loadLauncherApps off the main thread, writing each app's
 * current setting as it goes, and posts the list to WhiteNameListHandler. The handler stores that
 * list in cachedApps for WhiteNameListAdapter and closes the dialog. Taps in the adapter only flip
 * in-memory AppInfo states. onPause rewrites the "whiteNameList" preferences from the default list
 * and runs SaveWhiteListTask to store every cached app's state, and onDestroy asks
 * WindowChangeDetectingService to reload its list.
 */
package com.syvovio.powersaving;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.powersaving.ListSystemApp.BackClickListener;
import com.syvovio.powersaving.util.AppInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WhiteNameListActivity extends Activity
{

  /**
   * Same list object as OneShotSaving.mNotForceStop; saveWhiteList writes each of its names to
   * preferences.
   */
  final ArrayList defaultWhiteList;
  WhiteNameListAdapter adapter;
  /**
   * Null until the loader's message arrives; the adapter and SaveWhiteListTask both treat null as
   * no apps.
   */
  ArrayList cachedApps;
  ProgressDialog progressDialog; 
  WhiteListStore whiteListStore;
  BatteryClient stateManager;
  private LinearLayout backLayout;
  /**
   * Packages switched on or off in this session, filled by the adapter's tap handler: each tap
   * adds the name to one list and removes one copy from the other.
   */
  ArrayList enabledApps;
  ArrayList disabledApps;
  private Set packageSet;
  private TextUtils.SimpleStringSplitter separatorSplitter;
  private char separator;
  /**
   * Must match case 1 in onCreateDialog, which builds the wait dialog.
   */
  private final int progressDialogId;
  Handler mHandler;
  private Context mContext;
  private ListView listView;




  /**
   * Used when the system creates the activity; the activity itself serves as mContext.
   */
  public WhiteNameListActivity()
  {
    progressDialogId = 1;
    enabledApps = new ArrayList();
    disabledApps = new ArrayList();
    packageSet = new HashSet();
    separator = ':';
    separatorSplitter = new TextUtils.SimpleStringSplitter(separator);
    defaultWhiteList = OneShotSaving.mNotForceStop;
    mHandler = new WhiteNameListHandler(this);
    mContext = this;
  }

  /**
   * Same setup as the no-argument constructor, but preferences and services are reached through
   * the given context.
   */
  public WhiteNameListActivity(Context mContext) {
      progressDialogId = 1;
      enabledApps = new ArrayList();
      disabledApps = new ArrayList();
      packageSet = new HashSet();
      separator = ':';
      separatorSplitter = new TextUtils.SimpleStringSplitter(separator);
      defaultWhiteList = OneShotSaving.mNotForceStop;
      mHandler = new WhiteNameListHandler(this);
      this.mContext = mContext;
  }

  /**
   * True if the package is one of OneShotSaving's protected packages, whatever its switch, or if
   * its switch is on; a protected package whose box is unchecked still returns true.
   */
  private boolean isAllowed(AppInfo appEntry,String pkgName)
  {
    return OneShotSaving.mNotForceStop.contains(pkgName) || appEntry.getCheckBoxState();
  }

  /**
   * Runs on AppLoaderThread. Lists every activity that answers MAIN/LAUNCHER, so a package with
   * two launcher activities gives two entries, and skips this app's own package. Each entry's
   * switch starts from the stored background-start setting, and the resulting allowed state is
   * written back at once, so stored state and notifications match the list before the user sees
   * it.
   */
  final ArrayList loadLauncherApps(Context context)
  {
      Intent intent = new Intent(Intent.ACTION_MAIN, null);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      PackageManager packageManager = context.getPackageManager();
      ArrayList launcherApps = new ArrayList();
      List list = packageManager.queryIntentActivities(intent, 0);
      for(Iterator iterator = list.iterator(); iterator.hasNext();) {

        ResolveInfo resolveInfo = (ResolveInfo)iterator.next();
        String pkgName = resolveInfo.activityInfo.packageName;
        if(!pkgName.equals("com.syvovio.powersaving")){

          String activityLabel = resolveInfo.loadLabel(packageManager).toString();
          Drawable icon = resolveInfo.loadIcon(packageManager);
          AppInfo appEntry = new AppInfo();
          appEntry.setAppLabel(activityLabel);
          appEntry.setPkgName(pkgName);
          appEntry.setCheckBoxState(true);
          appEntry.setIcon(icon);
          boolean alreadySynchronized = whiteListStore.isBgStartAllowed(context,resolveInfo);
          if(!alreadySynchronized)
          {
            appEntry.setCheckBoxState(false);
          }

          // Preinstalled system apps get notifications turned on here, but the isAllowed step
          // below turns them off again if the app is neither protected nor switched on.
          boolean isPreinstalledSystemApp = isPreinstalledSystemApp(context,resolveInfo);
          if(isPreinstalledSystemApp)
          {
            appEntry.setSystemApp(true);
            stateManager.setNotificationEnabled(appEntry.getPkgName(), true);
          }
          if(isAllowed(appEntry, pkgName))
          {
            whiteListStore.setPkgBgStart(pkgName, true);
            stateManager.setNotificationEnabled(pkgName, true);
            Log.i("WhiteNameListActivity",pkgName+" is turn on ");
          }
          else{
              whiteListStore.setPkgBgStart(pkgName, false);
              stateManager.setNotificationEnabled(pkgName, false);
              Log.i("WhiteNameListActivity",pkgName+" is turn off ");
            }
          launcherApps.add(appEntry);

        }
      }      
      return launcherApps; 
  }


  /**
   * True only when the FLAG_SYSTEM bit is set and the package is not one of the two names rejected
   * by isNotExcludedPackage.
   */
  private boolean isPreinstalledSystemApp(Context context, ResolveInfo resolveInfo)
  {
      PackageManager packageManager = context.getPackageManager();
      String packageName = resolveInfo.activityInfo.packageName;
      boolean isSystemApp = (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
      boolean isNotExcludedPackage = isNotExcludedPackage(packageName);
      return isSystemApp && isNotExcludedPackage;
  }

  /**
   * showDialog builds progressDialog through onCreateDialog before the loader starts, so the
   * handler that closes it finds it set.
   */
  private void startLoading()
  {
    showDialog(progressDialogId);
    new AppLoaderThread(this).start();
  }

  /**
   * Replaces the whole "whiteNameList" file: after clear, only the default packages remain, each
   * stored with its own name as value, plus the "First" marker.
   * WindowChangeDetectingService.isPackageEnabled counts any stored value other than "none" as
   * enabled. commit writes synchronously on the calling thread, here the main thread from onPause.
   */
  private void saveWhiteList(){
    SharedPreferences.Editor editor = mContext.getSharedPreferences("whiteNameList", Context.MODE_PRIVATE).edit();
    editor.clear();

    for(int i = 0,size = defaultWhiteList.size(); i < size; i++){
        editor.putString((String)defaultWhiteList.get(i), (String)defaultWhiteList.get(i));
        stateManager.setNotificationEnabled((String)defaultWhiteList.get(i),true);
    }
    // WindowChangeDetectingService.loadWhiteList reads this key, taking "yes" when it is absent.
    editor.putString("First", "no");
    editor.commit();
   
  }  

  /**
   * Case-insensitive match against two fixed package names; any other name, including null,
   * returns true.
   */
  private boolean isNotExcludedPackage(String packageName)
  {
    return !"com.UCMobile".equalsIgnoreCase(packageName) && !"com.aliyun.wireless.vos.appstore".equalsIgnoreCase(packageName);
  }

  /**
   * whiteListStore and stateManager must be set before startLoading, because the loader thread
   * uses both right away. The adapter can be attached after the loader starts: mHandler was built
   * on the main thread, so its message is handled there only after onCreate returns, and until
   * then getCount reports zero.
   */
  protected void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    Log.e("WhiteNameListActivity", "onCreate()");
    stateManager = BatteryClient.getInstance(mContext, mHandler);
    enabledApps.clear();
    disabledApps.clear();
    whiteListStore = new WhiteListStore(mContext);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.white_name_list);

    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowCustomEnabled(true);
      LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      View view = layoutInflater.inflate(R.layout.title, null);
      // The custom title fills the action bar.
      actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
          ActionBar.LayoutParams.MATCH_PARENT));
      TextView titleText = (TextView)view.findViewById(R.id.title_text);
      titleText.setText(R.string.white_name_list);
    }
    listView = (ListView) findViewById(R.id.listview);
    startLoading();
    adapter = new WhiteNameListAdapter(this);
    listView.setAdapter(adapter);

    backLayout = (LinearLayout) findViewById(R.id.set_back);
    backLayout.setOnClickListener(new BackClickListener(this));  
  }

  /**
   * Only id 1, the value of progressDialogId, yields a dialog; other ids return null.
   */
  protected Dialog onCreateDialog(int dialogId){
      switch(dialogId){
        case 1:
          progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.waitplease));
          return progressDialog;
        default:
          return null;
      }
   
  }

  /**
   * Sets the service's static flag so it rebuilds its white list on its next window-state event.
   */
  protected void onDestroy(){
    super.onDestroy();
    WindowChangeDetectingService.requestReload();
  }

  /**
   * Rewrites the preferences on the main thread first, then stores each listed app's state on a
   * new thread; if no list has loaded yet, the task does nothing.
   */
  protected void onPause() {
    super.onPause(); 
    saveWhiteList();
    (new Thread(new SaveWhiteListTask(this))).start();

  }

  /** Loads the launcher apps off the main thread, then hands them to mHandler. */
  static class AppLoaderThread extends Thread {
    private final WhiteNameListActivity activity;

    AppLoaderThread(WhiteNameListActivity activity) {
      this.activity = activity;
    }

    public void run() {
      // Message what 0 carries the list in obj; sendToTarget queues it for the handler on the main
      // thread.
      activity.mHandler.obtainMessage(0, activity.loadLauncherApps(activity.mContext)).sendToTarget();
    }
  }

  /** Shows the loaded apps and closes the wait dialog. */
  static class WhiteNameListHandler extends Handler {
    private final WhiteNameListActivity activity;

    WhiteNameListHandler(WhiteNameListActivity activity) {
      this.activity = activity;
    }

    public void handleMessage(Message msg) {
      // A null list or a finishing activity ends the message without touching the views.
      if (msg.obj == null || activity.isFinishing()) {
        return;
      }
      activity.cachedApps = (ArrayList) msg.obj;
      activity.adapter.notifyDataSetChanged();
      if (activity.progressDialog != null) {
        activity.progressDialog.dismiss();
      }
    }
  }

  /** Each app with its switch; a tap flips whether it may start in the background. */
  static class WhiteNameListAdapter extends BaseAdapter {
    private final WhiteNameListActivity activity;

    WhiteNameListAdapter(WhiteNameListActivity activity) {
      this.activity = activity;
    }

    public int getCount() {
      // Zero until the loader's list arrives, so the ListView can be attached before loading ends.
      return activity.cachedApps == null ? 0 : activity.cachedApps.size();
    }

    public Object getItem(int position) {
      return activity.cachedApps.get(position);
    }

    public long getItemId(int position) {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are rebound, and the click listener is set on every bind, replacing the one
      // left from the row's previous app.
      View view = convertView != null ? convertView
          : LayoutInflater.from(activity).inflate(R.layout.white_name_item, parent, false);
      final AppInfo app = (AppInfo) getItem(position);
      ((ImageView) view.findViewById(R.id.appIcon)).setImageDrawable(app.getIcon());
      ((TextView) view.findViewById(R.id.appName)).setText(app.getAppLabel());
      ((CheckBox) view.findViewById(R.id.checkbox)).setChecked(app.getCheckBoxState());
      view.findViewById(R.id.convertView).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // Only the in-memory state and the two session lists change; nothing is stored until
          // onPause runs SaveWhiteListTask.
          app.setCheckBoxState(!app.getCheckBoxState());
          if (app.getCheckBoxState()) {
            activity.enabledApps.add(app.getPkgName());
            activity.disabledApps.remove(app.getPkgName());
          } else {
            activity.disabledApps.add(app.getPkgName());
            activity.enabledApps.remove(app.getPkgName());
          }
          // Redraws the rows so the checkbox shows the flipped state.
          notifyDataSetChanged();
        }
      });
      return view;
    }
  }

  /** Stores each app's switch as its background-start setting and tells the battery service. */
  static class SaveWhiteListTask implements Runnable {
    private final WhiteNameListActivity activity;

    SaveWhiteListTask(WhiteNameListActivity activity) {
      this.activity = activity;
    }

    /**
     * Does nothing when the list never loaded. Protected default packages are always stored as
     * allowed through isAllowed, even if their switch is off.
     */
    public void run() {
      if (activity.cachedApps == null) {
        return;
      }
      for (Object entry : activity.cachedApps) {
        AppInfo app = (AppInfo) entry;
        boolean allowed = activity.isAllowed(app, app.getPkgName());
        activity.whiteListStore.setPkgBgStart(app.getPkgName(), allowed);
        activity.stateManager.setNotificationEnabled(app.getPkgName(), allowed);
      }
    }
  }
}
