/*
 * Keeps one ordered list of TabInfo entries that drives both the pager and the action bar. addTab
 * appends to both in step, so tab i and page i always refer to the same entry. Tab selection moves
 * the pager, and page selection moves the tab selection. Fragments are created lazily in getItem
 * and cached in their TabInfo.
 */
package com.zendera.powerbeats.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;

/**
 * 历史页的 ViewPager 与 ActionBar 标签联动: 选中标签翻到对应页, 翻页选中对应标签。
 * 每换一个月 Histoy 会新建本适配器并重新加标签, 所以构造时清掉旧标签;
 * 用 FragmentStatePagerAdapter, 换适配器时旧月份的 Fragment 被移除, 新月份的 Fragment 才会显示。
 */
public class FragmentHistoryPagerAdapter extends FragmentStatePagerAdapter
		implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	private final Activity mContext;
	private final ActionBar mActionBar;
	private final ViewPager mViewPager;
	/**
	 * Order matches the order in which tabs were added; getCount, getItem and onTabSelected index
	 * into this list.
	 */
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	/**
	 * Pairs a fragment class and its arguments with the instance built from them. The object is
	 * also the tab's tag, so a selected tab can be matched back to its page.
	 */
	static final class TabInfo {
		private final Class<?> clss;
		private final Bundle args;
		private Fragment fragment;

		TabInfo(Class<?> clss, Bundle args, Fragment fragment) {
			this.clss = clss;
			this.args = args;
			this.fragment = fragment;
		}
	}

	public FragmentHistoryPagerAdapter(Activity activity, ViewPager pager,
			ActionBar actionBar, FragmentManager fm) {
		super(fm);
		mContext = activity;
		mActionBar = actionBar;
		mViewPager = pager;
		mActionBar.removeAllTabs();
		// The pager is bound to this adapter from construction onward. Tabs added later reach it
		// through the notifyDataSetChanged call in addTab.
		mViewPager.setAdapter(this);
		mViewPager.setOnPageChangeListener(this);
	}

	/**
	 * @param fragment 该页要显示的 Fragment; 为 null 时按 clss 和 args 新建
	 */
	public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, Fragment fragment) {
		TabInfo info = new TabInfo(clss, args, fragment);
		tab.setTag(info);
		tab.setTabListener(this);
		mTabs.add(info);
		mActionBar.addTab(tab);
		// Tells the pager the page count has grown; without this call the pager keeps using the
		// old count.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		if (info.fragment == null) {
			// An instance is built from the class name and args only when none was passed to
			// addTab or built before. Later calls return the same object.
			info.fragment = Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}
		return info.fragment;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Skips a page position that has no tab yet.
		if (position < mActionBar.getTabCount()) {
			mActionBar.setSelectedNavigationItem(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Object tag = tab.getTag();
		for (int i = 0; i < mTabs.size(); i++) {
			// Matches by identity against the tag set in addTab. Each tab has its own TabInfo, so
			// at most one index matches.
			if (mTabs.get(i) == tag) {
				mViewPager.setCurrentItem(i);
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
