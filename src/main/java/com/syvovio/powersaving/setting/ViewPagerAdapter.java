package com.syvovio.powersaving.setting;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages over a fixed list of views. A looping adapter reports a very large count and maps each
 * position back onto the list, so the pager can be swiped on in either direction.
 */
public class ViewPagerAdapter extends PagerAdapter {
	private final List<View> mViews;
	private final boolean mLoop;

	public ViewPagerAdapter(List<View> views, boolean loop) {
		mViews = views;
		mLoop = loop;
	}

	@Override
	public int getCount() {
		return mLoop ? Integer.MAX_VALUE : mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position % mViews.size());
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (((View) object).getParent() == container) {
			container.removeView((View) object);
		}
	}
}
