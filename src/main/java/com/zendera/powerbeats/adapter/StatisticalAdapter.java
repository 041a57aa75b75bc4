/*
 * Backs an expandable list of activity statistics. Each group is a title from titlelist, and its
 * children are the beans in the matching inner list of substatisticallist; both lists are indexed
 * by the same group position. setChangedData swaps both lists together and asks the view to
 * redraw. Each child row shows a distance, a time and icons chosen from a state string, and hides
 * its top or bottom connector view at the ends of its group.
 */
package com.zendera.powerbeats.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.bean.StatisticalBean;

import java.util.List;

/**
 * Rows are inflated with a null parent, and this annotation keeps that from being flagged.
 */
@SuppressLint("InflateParams")
public class StatisticalAdapter extends BaseExpandableListAdapter {

	private Context mContext;
	/**
	 * Must have no more entries than titlelist, because getGroupView reads a title for every group
	 * position reported here.
	 */
	private List<List<StatisticalBean>> substatisticallist = null;
	private List<String> titlelist = null;
	private View view;

	public StatisticalAdapter(Context mContext,
			List<List<StatisticalBean>> substatisticallist,
			List<String> titlelist) {
		this.mContext = mContext;
		this.substatisticallist = substatisticallist;
		this.titlelist = titlelist;
	}

	public void setChangedData(List<List<StatisticalBean>> substatisticallist,
			List<String> titlelist) {
		this.substatisticallist = substatisticallist;
		this.titlelist = titlelist;
		notifyDataSetChanged();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Only this and the group getters check the outer list for null; getChildrenCount and
		// getChildView read it directly.
		return substatisticallist == null ? null : substatisticallist.get(
				groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			view = LayoutInflater.from(this.mContext).inflate(
					R.layout.statistical_chid_item, null);
		} else {
			view = convertView;
		}
		TextView statistical_item_allkm = (TextView) view
				.findViewById(R.id.statistical_item_tv_km);
		TextView statistical_item_time = (TextView) view
				.findViewById(R.id.statistical_item_tv_time);
		ImageView statistical_item_static = (ImageView) view
				.findViewById(R.id.statistical_item_static);
		ImageView statistical_item_walk = (ImageView) view
				.findViewById(R.id.statistical_item_walk);
		ImageView statistical_item_run = (ImageView) view
				.findViewById(R.id.statistical_item_run);
		View view_top = view.findViewById(R.id.statistical_view_top);
		View view_bottom = view
				.findViewById(R.id.statistical_view_bottom);
		// The first child hides its top line and the last child hides its bottom line, so a group
		// with one child hides both.
		if (childPosition == 0) {
			view_top.setVisibility(View.INVISIBLE);
		} else {
			view_top.setVisibility(View.VISIBLE);
		}
		if (childPosition == (substatisticallist.get(groupPosition).size() - 1)) {
			view_bottom.setVisibility(View.INVISIBLE);
		} else {
			view_bottom.setVisibility(View.VISIBLE);
		}
		StatisticalBean statisticalbean = substatisticallist.get(groupPosition)
				.get(childPosition);
		int I_TOTAL_DISTANCE = 0;
		// A null or empty distance counts as 0; any other text must parse as a whole number, or
		// parseInt throws.
		if (statisticalbean.getStatisticalAllKM() == null
				|| statisticalbean.getStatisticalAllKM().equals("")) {
			I_TOTAL_DISTANCE = 0;
		} else {
			I_TOTAL_DISTANCE = Integer.parseInt(statisticalbean
					.getStatisticalAllKM());
		}
		// Only values strictly over 1000 switch to kilometres with one decimal: 2500 shows as
		// 2.5KM, while exactly 1000 stays as 1000米. The decimal mark follows the default locale,
		// as String.format does.
		if (I_TOTAL_DISTANCE > 1000) {
			statistical_item_allkm.setText(String.format("%.1f",
					(double) I_TOTAL_DISTANCE / 1000)
					+ "KM");
		} else {
			statistical_item_allkm.setText(I_TOTAL_DISTANCE + "米");
		}
		statistical_item_time.setText(statisticalbean.getStatisticalTime());
		String statisticalState = statisticalbean.getStatisticalState();
		statisticalState.contains("A");
		// State codes are matched by substring: B shows the walk icon and C the run icon, each
		// hidden otherwise. A state such as BC shows both, and the state must be non-null.
		if (statisticalState.contains("B")) {
			statistical_item_walk.setVisibility(View.VISIBLE);
		} else {
			statistical_item_walk.setVisibility(View.GONE);
		}
		if (statisticalState.contains("C")) {
			statistical_item_run.setVisibility(View.VISIBLE);
		} else {
			statistical_item_run.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 for a null inner list, but reads the outer list itself without a check.
		return substatisticallist.get(groupPosition) == null ? 0
				: substatisticallist.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return substatisticallist == null ? null : substatisticallist
				.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return substatisticallist == null ? 0 : substatisticallist.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			view = LayoutInflater.from(this.mContext).inflate(
					R.layout.statistical_title_item, null);
		} else {
			view = convertView;
		}
		TextView tv = (TextView) view.findViewById(R.id.statistical_title);
		tv.setText(titlelist.get(groupPosition));
		return view;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are bare positions, which shift when the data changes, so they are reported as
		// unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
