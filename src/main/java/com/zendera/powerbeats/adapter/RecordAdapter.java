/*
 * Lists saved activity records, one row per record with an icon for its kind, a formatted creation
 * time and a record text. A row view is reused when offered, and both text fields are refilled on
 * every call.
 */
package com.zendera.powerbeats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.bean.RecordBean;

import java.util.List;

public class RecordAdapter extends BaseAdapter {

	private Context mContext;
	private View view;
	/**
	 * Public and held by reference; it must be non-null before the view asks for rows.
	 */
	public List<RecordBean> recordlist = null;

	public RecordAdapter(Context context, List<RecordBean> recordlist) {
		this.mContext = context;
		this.recordlist = recordlist;
	}

	@Override
	public int getCount() {

		return recordlist.size();
	}

	@Override
	public Object getItem(int position) {

		return recordlist.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			view = LayoutInflater.from(this.mContext).inflate(
					R.layout.record_list_item, null);
		} else {
			view = convertView;
		}
		TextView record_createtime = (TextView) view
				.findViewById(R.id.record_createtime);
		TextView record_createrecord = (TextView) view
				.findViewById(R.id.record_createrecord);
		ImageView record_createimage = (ImageView) view
				.findViewById(R.id.record_createimage);
		RecordBean record = recordlist.get(position);
		// The image marker must be non-null, since equals is called on it. CCCC picks the run icon
		// and DDDD the walk icon. Any other value leaves the background as it was, including one
		// left behind by a recycled row.
		if (record.getRecord_createimage().equals("CCCC")) {
			record_createimage.setBackgroundResource(R.drawable.movement_run);
		} else if (record.getRecord_createimage().equals("DDDD")) {
			record_createimage.setBackgroundResource(R.drawable.movement_walk);
		}
		record_createtime.setText(CommonM.getStrDate(record
				.getRecord_createtime()));
		record_createrecord.setText(record.getRecord_createrecord());
		return view;
	}

}
