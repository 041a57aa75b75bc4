/*
 * Grid adapter that binds each RadioBean to a recycled cell. The title is shown or hidden
 * according to showTitle, and the cover URL is passed to the shared ImageCache with the launcher
 * icon as placeholder. setData swaps the backing list and refreshes the grid.
 */
package com.zendera.powerbeats.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.bean.RadioBean;
import com.zendera.powerbeats.util.ImageCache;

import java.util.ArrayList;
import java.util.List;

/**
 * 电台频道宫格 (RadioBean: 封面 + 标题); 图片经 ImageCache 异步加载
 */
public class RadioChannelImageCacheAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ImageCache imageCache;
	/** 是否在图片下显示标题 */
	private boolean showTitle;
	/**
	 * Starts empty, so getCount is 0 before setData; setData never leaves it null.
	 */
	private List<RadioBean> data = new ArrayList<RadioBean>();

	public RadioChannelImageCacheAdapter(Activity activity, boolean showTitle) {
		mInflater = LayoutInflater.from(activity);
		imageCache = ImageCache.getInstance(activity);
		this.showTitle = showTitle;
	}

	public void setData(List<RadioBean> list) {
		// A null list becomes an empty one. A non-null list is kept by reference, so later changes
		// made by the caller appear after the next refresh.
		data = list == null ? new ArrayList<RadioBean>() : list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public RadioBean getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable across setData calls.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Holder pattern: findViewById runs only when a cell is first inflated, and recycled cells
		// reuse the holder stored in their tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.radio_grid_item, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.radio_grid_image);
			holder.title = (TextView) convertView.findViewById(R.id.radio_grid_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RadioBean bean = getItem(position);
		// Visibility is set on every bind, because a recycled cell may come from any earlier row.
		// The text is still set even when hidden.
		holder.title.setVisibility(showTitle ? View.VISIBLE : View.GONE);
		holder.title.setText(bean.getRadioTitle());
		// Called on every bind, including for recycled cells, so the image view always receives
		// the current row's URL.
		imageCache.displayImage(holder.image, bean.getRadioImage_url(), R.drawable.ic_launcher);
		return convertView;
	}

	private static class ViewHolder {
		ImageView image;
		TextView title;
	}
}
