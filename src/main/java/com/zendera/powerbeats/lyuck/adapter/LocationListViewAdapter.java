/*
 * Backs a single-choice list of map points of interest, where currentPosition marks the chosen row
 * and each row's check box mirrors it. Ticking another row's box moves currentPosition, tells the
 * registered OnItemCheckedListener, and redraws so the old box is unticked. replacePoiItems swaps
 * the data and resets the choice to the first row.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.zendera.powerbeats.app.R;

import java.util.ArrayList;
import java.util.List;

public class LocationListViewAdapter extends BaseAdapter {

	private Context mContext;

	private LayoutInflater mInflater;

	private List<PoiItem> mPoiItems;

	private List<Boolean> mChosens;

	private int currentPosition = 0;
	

	/**
	 * Leaves the item list null, so the list stays empty until replacePoiItems is called.
	 */
	public LocationListViewAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public LocationListViewAdapter(Context context,List<PoiItem> poiItems){
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.mPoiItems = poiItems;
		if (mChosens == null) {
			mChosens = new ArrayList<>();
		}
		mChosens.clear();
		for(PoiItem item : poiItems){
			mChosens.add(false);
		}
		
	}
	
	public void replacePoiItems(List<PoiItem> poiItems) {
		mPoiItems = poiItems;
		currentPosition = 0;
		if (mChosens == null) {
			mChosens = new ArrayList<>();
		}
		mChosens.clear();
		if (mPoiItems != null) {
			for (PoiItem item : mPoiItems) {
				mChosens.add(false);
			}
			if (!mChosens.isEmpty()) {
				mChosens.set(currentPosition, true);
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Requires a non-null, non-empty list; after replacePoiItems this is the first item until the
	 * user picks another.
	 */
	public PoiItem getCurrentPoiItem() {
		return mPoiItems.get(currentPosition);
	}

	public int getCount() {
		return mPoiItems == null ? 0 : mPoiItems.size();
	}

	public PoiItem getItem(int position) {
		return mPoiItems == null ? null : mPoiItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_location, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final PoiItem poi = getItem(position);
		holder.tv_title.setText(poi.getTitle());
		// Unticking happens before the new listener is set, so any listener left over from a
		// recycled row sees false and does nothing.
		holder.cb_chosen.setChecked(false);
		holder.cb_chosen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Example: with row 0 chosen, ticking row 3 sets currentPosition to 3, passes row
				// 3's item to the listener, and the redraw unticks row 0.
				if (isChecked) {
					if (currentPosition != position) {
						currentPosition = position;
						if (onItemCheckedListener != null)
							onItemCheckedListener.onItemChecked(poi);
						notifyDataSetChanged();
					}
				}
			}
		});
		if (position == currentPosition) {
			// Ticking the chosen row here fires the new listener, but position already equals
			// currentPosition, so nothing else happens.
			holder.cb_chosen.setChecked(true);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView tv_title;
		CheckBox cb_chosen;

		public ViewHolder(View view) {
			tv_title = (TextView) view.findViewById(R.id.tv_title);
			cb_chosen = (CheckBox) view.findViewById(R.id.cb_chosen);
		}
	}

	private OnItemCheckedListener onItemCheckedListener;

	public void setOnItemCheckedListener(OnItemCheckedListener onItemCheckedListener) {
		this.onItemCheckedListener = onItemCheckedListener;
	}

	public interface OnItemCheckedListener {
		void onItemChecked(PoiItem poiInfo);
	}

}
