/*
 * Watches window-state changes through the accessibility API and turns background start and
 * notifications on for apps as they come to the front. When those apps drop out of the recent
 * tasks, it resets them to their stored preference. shouldIgnorePackage filters out the previous
 * package, the default protected packages and platform packages. For the rest, if the window
 * belongs to an activity, refreshForPackage marks the package active, enables it, then compares
 * the active set with the recent tasks. The white list is built in onServiceConnected and rebuilt
 * on the next event after WhiteNameListActivity calls requestReload, which sets a shared static
 * flag.
 */
package com.syvovio.powersaving;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WindowChangeDetectingService extends AccessibilityService
{

    private final String TAG;
    /**
     * Used as a set of packages this service has enabled; each key maps to TRUE.
     */
    private ConcurrentHashMap activePackages;
    private ActivityManager activityManager;
    /**
     * Package names from the last recentTasks snapshot, rebuilt by collectRecentPackages.
     */
    private ArrayList recentPackages;
    /**
     * Last list from BatteryClient.getRecentTasks; entries are read as
     * ActivityManager.RecentTaskInfo.
     */
    private List recentTasks;
    private PackageManager packageManager;
    /**
     * Package of the last event that passed the filter; later events from the same package are
     * ignored.
     */
    private String basePackageName;
    /**
     * Default protected packages from OneShotSaving; shouldIgnorePackage skips any package on it.
     */
    private List whiteList;
    /**
     * Static so the activity can set it through requestReload without a reference to the service;
     * loadWhiteList clears it.
     */
    private static boolean whiteListDirty = false;
    private WhiteListStore whiteListStore;
    private BatteryClient stateManager;
    private boolean ready;

    public WindowChangeDetectingService()
    {
         TAG = "WindowChangeDetectingService";
         basePackageName = "";
         whiteListStore = null;
         ready = false;
    }

    /**
     * Tests for the substring anywhere in the name, not only as a prefix, so "org.com.android.x"
     * also matches; null or empty returns false.
     */
    private boolean isPlatformPackage(String pkgName)
    {
        boolean isPlatformPackage;
      
        Log.i(TAG, pkgName + "1");


        if(pkgName != null  && !pkgName.equals(""))
        {

            Log.i(TAG, pkgName + "2");
            if(pkgName.contains("com.android"))
            {
                Log.i(TAG, pkgName + "3");
                isPlatformPackage = true;
            }
            else
            if(pkgName.contains("com.syvovio")){
                Log.i(TAG, pkgName + "4");
                isPlatformPackage = true;
            }
            else
            {
                isPlatformPackage = false;
            }
        } else              
        {
            isPlatformPackage = false;
        }
        return isPlatformPackage;
    }

    private boolean differsFromBasePackage(String pkgName)
    {
        // The comparison ignores case. basePackageName starts as "", so any non-empty name differs
        // at first.
        return !basePackageName.equalsIgnoreCase(pkgName);
    }

    /**
     * The recent-task snapshot is taken first because collectRecentPackages reads it. The package
     * is added before the comparison, so it is released in this same call if the snapshot does not
     * list it.
     */
    private void refreshForPackage(String pkgName)
    {
        recentTasks = stateManager.getRecentTasks();
        addActivePackage(pkgName);
        refreshRecentPackagesAndUpdate(pkgName);
    }

    /**
     * Only the first sighting of a package enables it. An empty name, this app, the system UI and
     * any package already in activePackages are passed over, so repeated visits do not rewrite the
     * store.
     */
    private void addActivePackage(String pkgName)
    {

        
        if(!"".equalsIgnoreCase(pkgName) && !"com.syvovio.powersaving".equalsIgnoreCase(pkgName) && !"com.android.systemui".equalsIgnoreCase(pkgName) && !activePackages.containsKey(pkgName))
        {
            activePackages.put(pkgName, Boolean.TRUE);
            Log.i(TAG, "Thread is " + Thread.currentThread().getId());
           
            whiteListStore.setPkgBgStart(pkgName, true);
            stateManager.setNotificationEnabled(pkgName, true);

        }
    }

    /**
     * Any active package missing from the recent tasks is reset to its preference value from
     * isPackageEnabled and dropped from activePackages. Example: active {A, B} with recent tasks
     * listing only A writes B's stored state and removes B, leaving A. Nothing happens when no
     * package is active or no snapshot exists.
     */
    private void updateActivePackages(String pkgName)
    {
        Iterator iter;



        if(activePackages.size() == 0 || recentTasks == null) return;
        iter = activePackages.entrySet().iterator();
        ArrayList released = new ArrayList();
        while(iter.hasNext()){
            String pkg = (String)((Map.Entry)iter.next()).getKey();
            Boolean statusInWhiteNameList = Boolean.valueOf(isPackageEnabled(pkg));
            Log.i(TAG, "getStatusInWhiteNameList:" + pkg + " is " + statusInWhiteNameList);
            if(!recentPackages.contains(pkg)){
                whiteListStore.setPkgBgStart(pkg, statusInWhiteNameList);
                Log.d(TAG, "setPkgBgStart: " + pkg + "/" + statusInWhiteNameList);
                stateManager.setNotificationEnabled(pkg, statusInWhiteNameList.booleanValue());
                released.add(pkg);

                Log.i("WindowChangeDetectingServicesyn", "A arrayList add" + pkg + " is " + statusInWhiteNameList);
            }
        }
        // Removals wait until the scan ends and run from the last collected name to the first.
        int size = released.size();
        for(int i = size; i > 0; i--){
            String pkg = (String)released.get(i - 1);
            activePackages.remove(pkg);
            Log.i(TAG, "B mHashMap remove arraylist" + pkg + "in Thread" + Thread.currentThread().getId());
        }

        released.clear();
    }

    /**
     * A missing key reads as "none" and gives false; any other stored value gives true. The
     * activity's saveWhiteList stores each default package with its own name as value, so those
     * read as enabled.
     */
    private boolean isPackageEnabled(String pkgName) {
        SharedPreferences prefs = getBaseContext().getSharedPreferences("whiteNameList", Context.MODE_PRIVATE);
        String statusString;
        statusString = prefs.getString(pkgName, "none");
        Log.i(TAG, pkgName + " statusString =" + statusString);


        return statusString == null || !"none".equalsIgnoreCase(statusString);
  }

    private void refreshRecentPackagesAndUpdate(String pkgName)
    {
        collectRecentPackages();
        updateActivePackages(pkgName);
    }

    /**
     * Returns null when the component is not a known activity; onAccessibilityEvent uses that to
     * skip non-activity windows.
     */
    private ActivityInfo getActivityInfo(ComponentName component)
    {
        try {
            return getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private boolean isExtraAllowed()
    {
        return false;
  }

    /**
     * With no snapshot, the previous recentPackages is kept as it was. When origActivity is set,
     * it replaces the base intent's component, so the name comes from that component.
     */
    private void collectRecentPackages(){
        if(recentTasks != null){
            recentPackages.clear();
            int i = 0;
            while(i < recentTasks.size()) {
                android.app.ActivityManager.RecentTaskInfo recenttaskinfo;
                Intent intent;
                String pkgName;
                recenttaskinfo = (android.app.ActivityManager.RecentTaskInfo)recentTasks.get(i);
                intent = new Intent(recenttaskinfo.baseIntent);
                if(recenttaskinfo.origActivity != null)
                {
                    intent.setComponent(recenttaskinfo.origActivity);
                }
                pkgName = intent.getComponent().getPackageName();
                recentPackages.add(pkgName);
                i++;
            }
    
        }
        return;
    }
    /**
     * Starts the component as a new task; any failure is printed and swallowed, so the event
     * handler carries on.
     */
    private void launchActivity(ComponentName component) {
      try
      {
          Intent intent = new Intent();
          intent.setClassName(component.getPackageName(), component.getClassName());
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
          
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }

    }
    // Marks the white list for reloading on the next window event.
    public static void requestReload()
    {
        whiteListDirty = true;
    }

    /**
     * Built only from OneShotSaving's default protected apps, not from the saved preferences, and clears the reload
     * flag.
     */
    private void loadWhiteList()
    {
        List list = new ArrayList();
        boolean isfirst = false; 
        SharedPreferences pref = getBaseContext().getSharedPreferences("whiteNameList", Context.MODE_PRIVATE);
        isfirst = pref.getString("First", "yes").equals("yes"); 
        
        list.clear();

        OneShotSaving defaultWhiteList = new OneShotSaving(getBaseContext());
        
        // The array from getmNotStopApp is copied into a new list, so whiteList is not backed by
        // that array.
        List whiteNameList = Arrays.asList(defaultWhiteList.getmNotStopApp());
        Iterator iterator = whiteNameList.iterator();
        while(iterator.hasNext())
        {
          String pkgName = (String)iterator.next();
          list.add(pkgName);
        }
        whiteList = list;

        whiteListDirty = false;

    }


    /**
     * Returns false only for packages to be handled. The checks run in order: the same package as
     * last time is ignored, and this app and the system UI are handled. The system UI is tested
     * before the platform test, even though its name contains "com.android". White-listed and
     * platform packages are ignored, and anything else is handled. Example:
     * "com.android.settings", differing from the last package, is ignored by the platform test.
     */
    private boolean shouldIgnorePackage(String pkgName)
    {
        boolean shouldIgnorePackage = true;
        Log.i(TAG, "pkgname is " + pkgName);
            if(differsFromBasePackage(pkgName))
            {
                if("com.syvovio.powersaving".equalsIgnoreCase(pkgName))
                    shouldIgnorePackage = false;
                else
                    if("com.android.systemui".equalsIgnoreCase(pkgName))
                    {
                        Log.i(TAG, "pkgname is " + pkgName + "com.android.systemui");
                        shouldIgnorePackage = false;
                    } else
                    if(whiteList.contains(pkgName))
                        shouldIgnorePackage = true;
                    else
                    if(isPlatformPackage(pkgName))
                    {
                        Log.i(TAG, "isPkgnameStartWithKeyWord runned");
                        shouldIgnorePackage = true;
                    } else
                    if(isExtraAllowed())
                        shouldIgnorePackage = true;
                    else
                        shouldIgnorePackage = false;
            } else
            {
                shouldIgnorePackage = true;
            }

        return shouldIgnorePackage;
    }

    /**
     * Only window-state changes are handled, and a pending reload runs first so the filter uses
     * the current white list.
     */
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        if(event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
        boolean isActivity;

        if(whiteListDirty){
            loadWhiteList();
        }
        String pkgName = event.getPackageName().toString();
        Log.e(TAG, "event: " + event.getBeforeText());
        if(!shouldIgnorePackage(pkgName)) {
            // Recorded before the activity check, so the next event from this package is ignored
            // even if this window was not an activity.
            basePackageName = event.getPackageName().toString();
            Log.e(TAG, "BasePkgname: " + basePackageName);
            ComponentName component = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
            if(getActivityInfo(component) != null){
                isActivity = true;
            } else {
                isActivity = false;
            }
            Log.e(TAG, "isActivity: " + isActivity);
            if(isActivity)
            {
                // The BatteryClient instance is fetched again, with no handler, before the refresh
                // uses it.
                stateManager = BatteryClient.getInstance(getBaseContext(), null);
                Log.e(TAG, "refresh: " + pkgName);
                refreshForPackage(pkgName);

                Log.e(TAG + "id", "current ID is:" + Thread.currentThread().getId());
                // After the state updates, the event's component is started again as a new task.
                launchActivity(component);
            }
        }
        }
    }

    public void onInterrupt()
    {
        Log.i(TAG, "onInterrupt();");
    }

    /**
     * Creates the map, lists and helpers that the event path dereferences, and loads the white
     * list so shouldIgnorePackage has a list to test.
     */
    protected void onServiceConnected()
    {
        super.onServiceConnected();
        Log.e(TAG, "onServiceConnected();");
        activePackages = new ConcurrentHashMap();
        recentPackages = new ArrayList();
        activityManager = (ActivityManager)getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        packageManager = getBaseContext().getPackageManager();
        whiteListStore = new WhiteListStore(getBaseContext());
        stateManager = BatteryClient.getInstance(getBaseContext(), null);

        AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
        // Every event type is delivered, though only window-state changes are acted on.
        serviceInfo.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
        serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // FLAG_INCLUDE_NOT_IMPORTANT_VIEWS exists only from API 16 (JELLY_BEAN), so older versions
        // leave flags unset.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            serviceInfo.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        setServiceInfo(serviceInfo);
        
        loadWhiteList();
    }
}
