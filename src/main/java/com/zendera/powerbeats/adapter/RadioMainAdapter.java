/*
 * Pager adapter over a fixed list of prebuilt banner views. Each page object is the View itself,
 * and isViewFromObject compares by identity.
 */
package com.zendera.powerbeats.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * 电台首页轮播图: 每页一个现成的 View
 */
public class RadioMainAdapter extends PagerAdapter {

	private List<View> views;

	public RadioMainAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A view may still be attached to an old parent. Detaching it first avoids the exception
		// addView throws for a view that already has a parent.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
