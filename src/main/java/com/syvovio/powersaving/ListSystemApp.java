/*
 * Lets the user pick one launchable app, from a fixed set of labels, for one row of the SYSTEMAPP
 * content-provider table, and seeds that table when it is empty. onCreate reads the target row id
 * from the "girditem" extra, builds the candidates with loadLaunchableApps and hands both to
 * AppListAdapter. A tap overwrites the row with that _id and closes the screen. initDefaultApps
 * inserts the default apps named in a resource array, then three "add" placeholder rows, but only
 * when the table counts no rows. Rows use the columns APPLABLE, PKGNAME, APPICON (PNG bytes) and
 * ACTIVITYNAME.
 */
package com.syvovio.powersaving;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvovio.powersaving.util.AppInfo;
import com.syvovio.powersaving.util.FinalModeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListSystemApp extends Activity {
    private PackageManager packageManager;
    private ListView appListView =null;
    private AppListAdapter adapter = null;
    private List<AppInfo> appList;
    /**
     * Labels an app must carry to be offered; refilled from a string array on each
     * loadLaunchableApps call.
     */
    private String[] systemAppNames;
    /**
     * Table holding the slot rows: both the defaults written by initDefaultApps and the choice
     * written by a tap.
     */
    static final Uri CONTENT_URI=Uri.parse("content://com.syvovio.powersaving.SystemAppProvider/SYSTEMAPP");
    /**
     * Static, and reassigned from the passed Context by initDefaultApps and insertAddEntry before
     * each use.
     */
    private static ContentResolver resolver;
    /**
     * Row id (_id) that the chosen app will overwrite; -1 when the starting intent has no
     * "girditem" extra.
     */
    private int gridItem;

    /**
     * Copies label, icon, package and activity class name out of a launcher match; label and icon
     * are loaded through packageManager, so that field must be set first.
     */
    private AppInfo toAppInfo(ResolveInfo ri)
    {
        AppInfo app = new AppInfo();
        app.setAppLabel(ri.loadLabel(packageManager).toString());
        app.setIcon(ri.loadIcon(packageManager));
        app.setPkgName(ri.activityInfo.packageName);
        app.setActivityName(ri.activityInfo.name);
        return app;
    }

    /**
     * Returns null for a null drawable, otherwise PNG bytes, as the extreme mode's own slots store
     * them (a drawable that is not a bitmap, such as an adaptive icon, is drawn into one).
     */
    private byte[] drawableToBytes(Drawable drawable) {
        return FinalModeUtil.drawableToByte(drawable);
    }

    /**
     * Returns launcher activities whose visible label appears in the listsysapp_stringarray
     * resource. The sort runs before the filter, so the result stays in display-name order.
     * Matching is exact and case-sensitive, so a label differing only in case or spacing is left
     * out. Also sets the packageManager and systemAppNames fields, which toAppInfo and later calls
     * rely on.
     */
    public List<AppInfo> loadLaunchableApps(Context context){
        systemAppNames = getSystemAppNames(context);
        packageManager = context.getPackageManager();
        List<AppInfo> appList = new ArrayList<AppInfo>();
        appList.clear();
        List<ResolveInfo> rList;
         
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // GET_DISABLED_COMPONENTS makes the query also return disabled launcher activities.
        rList = packageManager.queryIntentActivities(mainIntent, PackageManager.GET_DISABLED_COMPONENTS);
            
        Collections.sort(rList, new ResolveInfo.DisplayNameComparator(packageManager));

        for (ResolveInfo ri : rList) {
    		if (containsString(systemAppNames,ri.loadLabel(packageManager).toString()))
          		appList.add(toAppInfo(ri));
        }
        
           
        return appList;
    }
       
   /**
    * Seeds the table once: if the cursor is null or counts zero rows, default apps are inserted in
    * the order of the appdeflable array, then three placeholder rows. An app is matched by its
    * exact label. A label found at position i takes APPICONS[i], so the icon array must stay
    * paired with appdeflable by position; for example, a match at position 4 stores the messagedef
    * icon. A label that matches no installed launcher app is skipped and leaves no gap in the
    * inserted rows.
    */
   public void initDefaultApps(Context context) {
   	int [] APPICONS={R.drawable.telephonedef,R.drawable.contactdef,R.drawable.telephonedef,R.drawable.contactdef,R.drawable.messagedef,
   		R.drawable.photodef,R.drawable.picturedef,R.drawable.picturedef,R.drawable.picturedef,R.drawable.clockdef};
   	AppInfo defapp;
        this.packageManager = context.getPackageManager();
    	List<AppInfo> appList = new ArrayList<AppInfo>();
    	List<AppInfo> applistdef = new ArrayList<AppInfo>();  	
        resolver = context.getContentResolver();
        boolean isEmpty=true;
    
        //判断是否存在
        Cursor c1= resolver.query(CONTENT_URI, null, null, null, null);
        if(c1!=null){
           int count=c1.getCount();
           c1.close();
           if(count!=0) isEmpty=false;
           else isEmpty=true;
          }
        
        if(isEmpty){       	
        	appList = loadLaunchableApps(context);
    		
    		String[] appdeflables = context.getResources().getStringArray(R.array.appdeflable);   		
    		// Keeps only candidates whose label is one of the default labels; at this point the
    		// order is still alphabetical.
    		for(AppInfo app:appList){	
    			if(containsString(appdeflables,app.getAppLabel())){   
    				applistdef.add(app);
    			} 
    		}
    		
    		// Walking the resource array rather than applistdef puts the inserted rows in resource
    		// order. When two candidates share a label, break keeps only the first in alphabetical
    		// order.
    		for(int i = 0;i < appdeflables.length;i++){       		
    			for(AppInfo appdef:applistdef){
    				if(appdef.getAppLabel().equals(appdeflables[i])) {
    					defapp = appdef;   
    					//添加信息到数据库　
    		            ContentValues value = new ContentValues();
    		            value.put("APPLABLE", defapp.getAppLabel());
    		            value.put("PKGNAME", defapp.getPkgName());    		           
        		        // The stored icon is the bundled default drawable for this position, not
        		        // the app's own launcher icon.
        		        Drawable original =context.getResources().getDrawable(APPICONS[i]);
        		        value.put("APPICON", drawableToBytes(original));  		            
    		            value.put("ACTIVITYNAME",defapp.getActivityName());           
    		            resolver.insert(CONTENT_URI, value);
    					break;
    				}
    			}
    		}
    		
    		// Three placeholder rows are appended after the defaults.
    		insertAddEntry(context);
    		insertAddEntry(context);
    		insertAddEntry(context);		
        }
      }
    
  
    
    /**
     * Inserts one placeholder row with the adddef icon, the package name "add" and the localized
     * add label, and no activity name.
     */
    public void insertAddEntry(Context context) {
    	
    	resolver = context.getContentResolver();
    	 //添加插入符到数据库
        ContentValues value = new ContentValues();
        Drawable addAppIcon =context.getResources().getDrawable(R.drawable.adddef);
        value.put("APPICON", drawableToBytes(addAppIcon)); 
        value.put("PKGNAME", "add");	
        value.put("APPLABLE", context.getResources().getString(R.string.add));	
        resolver.insert(CONTENT_URI, value);    
    }

    /**
     * Linear scan with String.equals that stops at the first match; it returns false for an empty
     * array or a null str.
     */
    public boolean containsString(String[] stringarray,String str) {
    	
    	boolean isContains=false;

    	for (int i = 0; i < stringarray.length; i++) {
    		if(stringarray[i].equals(str)){
    			isContains=true;
    			break;
    		}
    	}
    	return isContains;
    }

    @SuppressLint("InflateParams") @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom title is attached only when the window has an action bar; its back area
        // closes this screen.
        ActionBar actionBar = getActionBar();
    	if(actionBar!=null){ 			
    		actionBar.setDisplayShowCustomEnabled(true);	
    		actionBar.setCustomView(getLayoutInflater().inflate(R.layout.title, null), new ActionBar.LayoutParams
    		(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
    		((TextView) findViewById(R.id.title_text)).setText(R.string.title_syslist);
    		((LinearLayout)findViewById(R.id.set_back)).setOnClickListener(new BackClickListener(this));   	
    	}
        setContentView(R.layout.browse_app_list);
        appListView = (ListView) findViewById(R.id.listviewApp);
        
        if(getIntent()!=null){
        	// Callers pass the target row id under "girditem"; without it, gridItem stays -1.
        	gridItem = getIntent().getIntExtra("girditem", -1);
        }	
        
        // The list is built on the main thread, so every candidate's label and icon are loaded
        // before the screen shows.
        appList = loadLaunchableApps(ListSystemApp.this);
        adapter = new AppListAdapter(ListSystemApp.this,ListSystemApp.this, appList,gridItem);  
        appListView.setAdapter(adapter);     
    }
    
    public String[] getSystemAppNames(Context context) {
       
        return context.getResources().getStringArray(R.array.listsysapp_stringarray);
        
    } 
    

    /** Closes the screen; the white list's back row uses it too. */
    static class BackClickListener implements View.OnClickListener {
        private final Activity activity;

        BackClickListener(Activity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.finish();
        }
    }

    /** The apps that may fill the slot; a tap puts the app in the slot and closes the list. */
    class AppListAdapter extends BaseAdapter {
        private final Context context;
        private final List<AppInfo> apps;
        private final int slot;

        AppListAdapter(Context context, ListSystemApp activity, List<AppInfo> apps, int slot) {
            this.context = context;
            this.apps = apps;
            this.slot = slot;
        }

        public int getCount() {
            return apps.size();
        }

        public Object getItem(int position) {
            return apps.get(position);
        }

        /**
         * The list is not changed after the adapter is created, so positions serve as ids.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is rebound in full below, including a fresh click listener, so a
            // reused view never acts on the app it showed before.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(context).inflate(R.layout.browse_app_item, parent, false);
            final AppInfo app = apps.get(position);
            ((ImageView) view.findViewById(R.id.imgApp)).setImageDrawable(app.getIcon());
            ((TextView) view.findViewById(R.id.tvAppLabel)).setText(app.getAppLabel());
            ((TextView) view.findViewById(R.id.tvPkgName)).setText(app.getPkgName());
            ((CheckBox) view.findViewById(R.id.tvCkBox)).setChecked(false);
            view.findViewById(R.id.finalApp).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ContentValues value = new ContentValues();
                    value.put("APPLABLE", app.getAppLabel());
                    value.put("PKGNAME", app.getPkgName());
                    value.put("APPICON", drawableToBytes(app.getIcon()));
                    value.put("ACTIVITYNAME", app.getActivityName());
                    // Overwrites all four columns of the row whose _id equals slot.
                    context.getContentResolver().update(CONTENT_URI, value, "_id=?",
                            new String[] {String.valueOf(slot)});
                    // This is the enclosing activity's finish, so the list closes after the write.
                    finish();
                }
            });
            return view;
        }
    }
}
