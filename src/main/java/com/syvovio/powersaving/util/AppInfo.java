/*
 * Holds one launchable app's details for list screens: label, icon, background, package and
 * activity names, and launch intent. It also holds UI state (two checkbox flags and a selector id)
 * and the boot and background-start switches. Every field is set through a plain setter and read
 * back through a getter, with no checks and no defaults beyond Java's own.
 */
package com.syvovio.powersaving.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppInfo {
	private Drawable icon;
	private String appLabel;
	private Drawable background;
	private String pkgName;
	private String activityName;
	private Intent launchIntent;
	private boolean checkBoxState;
	private boolean hasAutoBootComponent;
	private boolean hasAutoBackGroundStartComponent;
	private boolean checkBox2State;
	/**
	 * Boxed, so it stays null until setBootStatus is called; getBootStatus returns that null, but
	 * switchBootStatus unboxes it and throws NullPointerException.
	 */
	private Boolean isEnable;
	private Boolean isBackgroundStartEnable;
	private boolean isSystemApp;
	private int selectorID;
	
	/**
	 * Kept apart from isBackgroundStartEnable: switchBackgroundStartStatus never touches it, so
	 * the two can differ until setBackgroundAutoStartStatusReal is called.
	 */
	private Boolean isBackgroundStartEnableReal;

	public String getActivityName() {
		return activityName;
	}

	public Boolean getBootStatus() {
		return isEnable;
	}

	/**
	 * Flips the boot flag and returns the old value: true means it was on and is now off, false
	 * means it was off and is now on.
	 */
	public boolean switchBootStatus() {
		boolean result = true;
		if (getBootStatus()) {
			setBootStatus(false);
		} else {
			setBootStatus(true);
			result = false;
		}
		return result;
	}

	/**
	 * Same flip-and-return-old-value rule as switchBootStatus, applied only to
	 * isBackgroundStartEnable, which must be non-null before the call.
	 */
	public boolean switchBackgroundStartStatus() {
		boolean result = true;
		if (getBackgroundStartStatus()) {
			setBackgroundAutoStartStatus(false);
		} else {
			setBackgroundAutoStartStatus(true);
			result = false;
		}
		return result;
	}

	public Boolean getBackgroundStartStatus() {
		return isBackgroundStartEnable;
	}

	public Boolean getBackgroundStartStatusReal() {
		return isBackgroundStartEnableReal;
	}

	public void setBootStatus(Boolean status) {
		isEnable = status;
	}

	public void setBackgroundAutoStartStatus(Boolean status) {
		isBackgroundStartEnable = status;
	}

	public void setBackgroundAutoStartStatusReal(Boolean status) {
		isBackgroundStartEnableReal = status;
	}

	public AppInfo() {
	}

	public void setAppLabel(String name) {
		appLabel = name;
	}

	public boolean isSystemApp() {
		return isSystemApp;
	}

	public void setSystemApp(boolean state) {
		isSystemApp = state;
	}

	public void setPkgName(String name) {
		pkgName = name;
	}

	/**
	 * Writes the same field as setIcon.
	 */
	public void setAppIcon(Drawable icon) {
		setIcon(icon);
	}

	public void setActivityName(String activity) {
		activityName = activity;
	}

	public Intent getIntent() {
		return launchIntent;
	}

	public void setIntent(Intent in) {
		launchIntent = in;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getAppLabel() {
		return appLabel;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getBackgroud() {
		return background;
	}

	public void setBackgournd(Drawable backgournd) {
		this.background = backgournd;
	}

	public boolean getCheckBoxState() {
		return checkBoxState;
	}

	public boolean getCheckBox2State() {
		return checkBox2State;
	}

	public void setCheckBoxState(boolean mCheckBoxState) {
		this.checkBoxState = mCheckBoxState;
	}

	/**
	 * These component flags are stored independently of the boot and background-start switches;
	 * nothing in this class ties them together.
	 */
	public void setHasAutoBootComponent(boolean b) {
		this.hasAutoBootComponent = b;
	}

	public void setHasBackGroundStartComponent(boolean b) {
		this.hasAutoBackGroundStartComponent = b;
	}

	public boolean getHasAutoBootComponent() {
		return this.hasAutoBootComponent;
	}

	public boolean getHasBackGroundStartComponent() {
		return this.hasAutoBackGroundStartComponent;
	}

	public void setCheckBox2State(boolean b) {
		this.checkBox2State = b;
	}

	public int getSelectorID() {
		return selectorID;
	}

	public void setSelectorID(int id) {
		this.selectorID = id;
	}

}
