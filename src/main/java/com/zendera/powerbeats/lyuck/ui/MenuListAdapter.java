/*
 * Shows a list of MenuItem labels, one inflated row per item, reusing recycled rows.
 */
package com.zendera.powerbeats.lyuck.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;

import java.util.List;

/**
 * MenuDialog 的菜单列表
 */
public class MenuListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<MenuItem> mItems;

	public MenuListAdapter(Context context, List<MenuItem> items) {
		mInflater = LayoutInflater.from(context);
		// The list is kept by reference, not copied, so later changes to it show after
		// notifyDataSetChanged.
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no ids of their own; the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but without attaching gives the row its layout params
			// while letting the list add the row itself.
			convertView = mInflater.inflate(R.layout.group_menu_item, parent, false);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_menu_text);
		tv.setText(getItem(position).getText());
		return convertView;
	}
}
