package com.syvovio.powersaving;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

/**
 * Each app's background-start setting, kept in the "bgstart" preferences. An app never set is
 * allowed while it is on the protected list ("whiteNameList").
 */
public class WhiteListStore {
	private final Context mContext;

	public WhiteListStore(Context context) {
		mContext = context;
	}

	public boolean isBgStartAllowed(Context context, ResolveInfo resolveInfo) {
		String pkgName = resolveInfo.activityInfo.packageName;
		boolean protectedApp = context.getSharedPreferences("whiteNameList", Context.MODE_PRIVATE).contains(pkgName);
		return context.getSharedPreferences("bgstart", Context.MODE_PRIVATE).getBoolean(pkgName, protectedApp);
	}

	public void setPkgBgStart(String pkgName, Boolean allowed) {
		SharedPreferences.Editor editor = mContext.getSharedPreferences("bgstart", Context.MODE_PRIVATE).edit();
		editor.putBoolean(pkgName, allowed.booleanValue());
		editor.commit();
	}
}
