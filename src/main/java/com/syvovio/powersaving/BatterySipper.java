/*
 * Holds one power consumer's drain type, package name and used power, fixed at construction, plus
 * a share of the total, a display name and an icon that are filled in later through setters.
 * compareTo orders by used power, so sorting a list puts the consumers in descending order.
 */
package com.syvovio.powersaving;

import android.graphics.drawable.Drawable;

/**
 * One consumer of battery power: a piece of hardware or an app, with its share of the total.
 */
public class BatterySipper implements Comparable<BatterySipper> {

	public enum DrainType {
		IDLE, CELL, PHONE, WIFI, BLUETOOTH, SCREEN, APP, KERNEL, MEDIASERVER
	}

	private final DrainType mDrainType;
	private final String mPackageName;
	private final double mValue;
	/**
	 * Stays 0 until setPercentOfTotal is called.
	 */
	private double mPercentOfTotal;
	/**
	 * Name and icon stay null until set, for example for hardware entries.
	 */
	private String mName;
	private Drawable mIcon;

	public BatterySipper(DrainType drainType, String packageName, double value) {
		mDrainType = drainType;
		mPackageName = packageName;
		mValue = value;
	}

	public DrainType getDrainType() {
		return mDrainType;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public double getValue() {
		return mValue;
	}

	public double getPercentOfTotal() {
		return mPercentOfTotal;
	}

	public void setPercentOfTotal(double percentOfTotal) {
		mPercentOfTotal = percentOfTotal;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	/** The larger consumer first. */
	@Override
	public int compareTo(BatterySipper other) {
		// The arguments are swapped to sort from high to low: for values 5 and 3, compare(3, 5) is
		// negative, so the 5 sorts first.
		return Double.compare(other.mValue, mValue);
	}
}
