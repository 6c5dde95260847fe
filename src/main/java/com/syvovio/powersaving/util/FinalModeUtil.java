/*
 * Picks launcher apps whose labels appear in a resource string list and seeds a content-provider
 * table with default entries. setdefultApp refreshes the shared static app list first. Only if the
 * table is empty does it insert rows for apps whose labels are also in a second default list, then
 * pad with "add" placeholder rows up to six. Icons go into the table as PNG bytes from
 * drawableToByte and come back through byteToDrawable, and repalceAddToSql later resets a single
 * row to the placeholder.
 */
package com.syvovio.powersaving.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.syvovio.powersaving.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FinalModeUtil {
	
	private PackageManager pm;
	private Context mContext;
	private static final Uri CONTENT_URI = Uri.parse("content://com.syvovio.powersaving.SystemAppProvider/SYSTEMAPP");
    private ContentResolver mContentResolver;
    

	public FinalModeUtil(Context context) {
		pm = context.getPackageManager();
        mContext = context;
        mContentResolver = context.getContentResolver();
	}

	/**
	 * Static, so every instance shares one list; it stays null until setdefultApp runs and is
	 * replaced on each call.
	 */
	public static List<AppInfo> mlistAppInfotem;

	
	public void setdefultApp(Context context){
		
		// Runs before the emptiness check, so the shared list is refreshed even when the table
		// already has rows and nothing gets inserted.
		mlistAppInfotem = queryFilterAppInfo(context);
		
		//判断数据 如果最终模式配置界面数据饿得情况，如果为空就存入默认值。                  
		Cursor cursor = mContentResolver.query(CONTENT_URI,null, null, null, null);
		// A null cursor is treated like an empty table, so the defaults are inserted in that case
		// too.
		if (cursor!=null) {  
            int num = cursor.getCount();//返回的数字表示表中有多少行记录  
            cursor.close(); 
            if (num != 0) { 
			      return ;
            }
		}
		
		//插入默认应用程序的coupler
		String[] defAppList = context.getResources().getStringArray(R.array.appdeflable);
		int AppNum = 0;
		for (AppInfo appInfo : mlistAppInfotem) {
			String appinfoTem = appInfo.getAppLabel();
			if(isHave(defAppList,appinfoTem)){
				ContentValues cv = new ContentValues(); 
				cv.put("APPLABLE",
						appInfo.getAppLabel()); // 应用程序名字
				cv.put("PKGNAME",
						appInfo.getPkgName());// 包名
				cv.put("APPICON",
						drawableToByte(appInfo.getIcon()));// 图片byte[]
				cv.put("ACTIVITYNAME",
						appInfo.getActivityName());// activity
				mContentResolver.insert(CONTENT_URI, cv);
				AppNum++;
			}
		}
		
		//允许小于6个应用时
		for(int i = AppNum+1;i <= 6;i++){
			insertAddToSql(context);
		}
	}
	
	/**
	 * Placeholder rows carry PKGNAME "add" and no ACTIVITYNAME column.
	 */
	public void insertAddToSql(Context context){
		ContentValues cv = new ContentValues(); 
		cv.put("APPICON",
				drawableToByte(context.getResources().getDrawable(R.drawable.add)));
		cv.put("PKGNAME","add");
		cv.put("APPLABLE",context.getResources().getString(R.string.add));
		mContentResolver.insert(CONTENT_URI, cv);

	}
	
	public void repalceAddToSql(Context context,int girditem){
		ContentValues cv = new ContentValues(); 
		cv.put("APPICON",
				drawableToByte(context.getResources().getDrawable(R.drawable.add)));
		cv.put("PKGNAME","add");
		cv.put("APPLABLE",context.getResources().getString(R.string.add));

		// Only the row whose _id equals girditem is rewritten; ACTIVITYNAME is not in the values,
		// so that row keeps its old activity name.
		mContentResolver.update(CONTENT_URI, cv, "_id="+girditem,null);
	}
	
	


	/**
	 * Finds every launcher activity, disabled ones included, sorts them by display name and keeps
	 * those whose label exactly matches an entry of the listsysapp array, so the result stays in
	 * label order.
	 */
	public List<AppInfo> queryFilterAppInfo(Context context) {
		/**
		 * 获取默认系统应用列表。
		 */
		String[] defListSysapp = getDefListSysapp(context);
		
		PackageManager pm = context.getPackageManager();
		List<AppInfo> appInfoList = new ArrayList<AppInfo>(); // 用来存储获取的应用信息数据
		appInfoList.clear();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// 通过查询，获得所有ResolveInfo对象.
		List<ResolveInfo> listAppcationstwo = pm.queryIntentActivities(
				mainIntent,
				PackageManager.GET_DISABLED_COMPONENTS);

		// 调用系统排序 ， 根据name排序 系统自带返回
		Collections.sort(listAppcationstwo,
				new ResolveInfo.DisplayNameComparator(pm));
		// 按名字排序已完毕，现在排列的是自带列表结果
		
		for (ResolveInfo appone : listAppcationstwo) {
			
			if(isHave(defListSysapp,appone.loadLabel(pm).toString())){
			 appInfoList.add(getAppInfo(appone));// 如果该应用名在默认列表中则添加到list中
			}
		}
		return appInfoList;
	}
	
	/**
	 * Uses the pm field set in the constructor, not the local one in queryFilterAppInfo.
	 */
	private AppInfo getAppInfo(ResolveInfo app) {
		AppInfo appInfo = new AppInfo();
		appInfo.setAppLabel(app.loadLabel(pm).toString());
		appInfo.setAppIcon(app.loadIcon(pm));
		appInfo.setPkgName(app.activityInfo.packageName);
		appInfo.setActivityName(app.activityInfo.name);
		return appInfo;
	}

	public String[] getDefListSysapp(Context context){
		String[] defListSysapp = context.getResources().getStringArray(R.array.listsysapp_stringarray);
		return defListSysapp;
	}

	/**
	 * Exact, case-sensitive linear search; an empty array or a null subSeq gives false.
	 */
	public boolean isHave(String[] appList, String subSeq) {
		boolean find = false;

		for (int i = 0; i < appList.length; i++) {
			if (appList[i].equals(subSeq)) {
				find = true;
				break;
			}
		}
		return find;
	}
	
	
	/**
	 * Null in gives null out. A drawable that is not a BitmapDrawable, such as an adaptive or vector
	 * icon, is drawn into a bitmap first. PNG is lossless, so the quality value 100 has no effect.
	 */
	public static byte[] drawableToByte(Drawable drawable){  
		byte[] bytees = null;
	
		if(drawable == null) {
			return null;
		}
			Bitmap bitmap;
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else {
				// Intrinsic size is -1 for drawables without one, and createBitmap rejects sizes
				// below 1, hence the floor of 1 pixel.
				bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
						Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
				// Bounds must match the bitmap, or draw would paint nothing or only part of it.
				drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
				drawable.draw(new Canvas(bitmap));
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();  
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);  
            bytees = os.toByteArray();
	    return bytees;  
	} 

	public Drawable byteToDrawable(byte[] bytes){  
		Drawable da = null;
		if(bytes != null){  
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);  
			da = Drawable.createFromStream(is, null);  
		}  
		return da;  
	} 
	
	
}
