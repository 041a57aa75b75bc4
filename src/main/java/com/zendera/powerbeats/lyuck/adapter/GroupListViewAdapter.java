/*
 * Expandable list adapter: each section title sits over its list of GroupBean rows, drawn with
 * name, member count and icon. The adapter keeps the full data and a filtered copy. getFilter
 * returns one cached filter that builds a new per-section list of groups whose name contains the
 * search text, swaps it in and expands every section. Titles and group lists are matched by index,
 * so both must have the same size and order.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.bean.GroupBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 我的群组: 分组标题 (我管理的 / 我加入的) 下列出各群; 可按群名过滤
 */
public class GroupListViewAdapter extends BaseExpandableListAdapter implements Filterable {

	private Activity mActivity;
	private LayoutInflater mInflater;
	private List<String> mTitles;
	/** 全部数据 */
	private List<List<GroupBean>> mAllGroups;
	/** 过滤后显示的数据 */
	private List<List<GroupBean>> mGroups;
	private ExpandableListView mListView;
	private GroupFilter mFilter;

	public GroupListViewAdapter(Activity activity, List<String> titles,
			List<List<GroupBean>> groups, ExpandableListView listView) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		mTitles = titles;
		mAllGroups = groups;
		// Both fields point at the caller's list until the first filter run. After that, mGroups
		// is a new list and mAllGroups stays the source.
		mGroups = groups;
		mListView = listView;
	}

	@Override
	public int getGroupCount() {
		// The section count comes from the titles, not the data, which is why the two lists must
		// be the same size.
		return mTitles.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return mTitles.get(groupPosition);
	}

	@Override
	public GroupBean getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, which change when filtering, so they are not stable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_list_title, parent, false);
		}
		TextView tvTitle = (TextView) convertView.findViewById(R.id.group_list_title);
		tvTitle.setText(getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_list_item, parent, false);
		}
		ImageView ivIcon = (ImageView) convertView.findViewById(R.id.group_list_item_icon);
		TextView tvName = (TextView) convertView.findViewById(R.id.group_list_item_name);
		TextView tvCount = (TextView) convertView.findViewById(R.id.group_list_item_count);
		GroupBean group = getChild(groupPosition, childPosition);
		tvName.setText(group.getName());
		// Member count followed by a unit string resource.
		tvCount.setText(group.getCount() + mActivity.getString(R.string.match_speed_ren));
		String pic = group.getFull_pic_path();
		if (pic != null && !"".equals(pic)) {
			PowerbeatsApplication.imageLoader.displayImage(pic, ivIcon,
					PowerbeatsApplication.options);
		} else {
			// Recycled rows keep the previous image, so the default icon is set explicitly when
			// there is no picture path.
			ivIcon.setImageResource(R.drawable.user_item_icon);
		}
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new GroupFilter();
		}
		return mFilter;
	}

	/** 按群名 (不分大小写) 包含关键字过滤, 空关键字显示全部 */
	private class GroupFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<List<GroupBean>> result = new ArrayList<List<GroupBean>>();
			// Null or blank input becomes the empty key, which matches every group; matching
			// ignores case under the default locale.
			String key = constraint == null ? "" : constraint.toString().trim()
					.toLowerCase(Locale.getDefault());
			for (List<GroupBean> list : mAllGroups) {
				List<GroupBean> matched = new ArrayList<GroupBean>();
				for (GroupBean group : list) {
					String name = group.getName() == null ? "" : group.getName()
							.toLowerCase(Locale.getDefault());
					if (key.length() == 0 || name.contains(key)) {
						matched.add(group);
					}
				}
				// Adds a list even when nothing matched, so section indexes stay aligned with
				// mTitles.
				result.add(matched);
			}
			FilterResults results = new FilterResults();
			results.values = result;
			// The count is the number of sections, not of matched groups.
			results.count = result.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, while performFiltering runs on a worker thread, so mGroups is
			// only swapped here.
			mGroups = (List<List<GroupBean>>) results.values;
			notifyDataSetChanged();
			for (int i = 0; i < getGroupCount(); i++) {
				// Expanding every section keeps matches visible after each filter pass.
				mListView.expandGroup(i);
			}
		}
	}
}
