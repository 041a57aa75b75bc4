/*
 * Shows radio second-level category entries in a list, one text row per bean holding its second
 * title. The list given to the constructor is held by reference, so after changing it the caller
 * must call notifyDataSetChanged for the view to catch up.
 */
package com.zendera.powerbeats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.bean.RadioSecondBean;

import java.util.List;

public class RadioSecondAdapter extends BaseAdapter
{

	private List<RadioSecondBean> secondlist = null;
	private Context context;
	private View view;

	public RadioSecondAdapter(Context context, List<RadioSecondBean> list)
	{

		this.context = context;
		this.secondlist = list;
	}

	@Override
	public int getCount()
	{

		return secondlist.size();
	}

	@Override
	public Object getItem(int position)
	{

		return secondlist.get(position);
	}

	@Override
	public long getItemId(int position)
	{

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		// Reuses a recycled row when the list offers one and inflates the layout only otherwise;
		// either way the text view is looked up and refilled.
		if (convertView == null)
		{
			view = LayoutInflater.from(this.context).inflate(
					R.layout.radiosecond_item, null);
		} else
		{
			view = convertView;
		}
		TextView radiosecond_item_text = (TextView) view
				.findViewById(R.id.radiosecond_item_text);
		radiosecond_item_text
				.setText(secondlist.get(position).getSecondTitle());
		return view;
	}

}
