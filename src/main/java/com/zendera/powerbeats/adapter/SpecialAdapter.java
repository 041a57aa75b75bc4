/*
 * Fills a radio album track list with one row per item, showing its title and duration from the
 * list given to the constructor.
 */
package com.zendera.powerbeats.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.bean.SpecialBean;

import java.util.List;

/***
 * 电台专辑列表
 */
public class SpecialAdapter extends BaseAdapter
{

	/**
	 * Held by reference and never null-checked, so it must be set before the list view asks for
	 * rows.
	 */
	private List<SpecialBean> speciallist;
	private Context context;
	private View view;
	private TextView special_item_name;
	private TextView special_item_time;

	public SpecialAdapter(Context context, List<SpecialBean> speciallist)
	{

		this.context = context;
		this.speciallist = speciallist;
	}

	@Override
	public int getCount()
	{

		return speciallist.size();
	}

	@Override
	public Object getItem(int position)
	{

		return speciallist.get(position);
	}

	@Override
	public long getItemId(int position)
	{

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		if (convertView == null)
		{
			view = LayoutInflater.from(this.context).inflate(
					R.layout.special_item, null);
		} else
		{
			view = convertView;
		}
		// The name and time views are stored in fields, so those fields only ever hold the row
		// built last.
		SpecialBean specialBean = speciallist.get(position);
		special_item_name = (TextView) view.findViewById(R.id.special_item_name);
		special_item_time = (TextView) view.findViewById(R.id.special_item_time);
		special_item_name.setText(specialBean.getTitle());
		special_item_time.setText(specialBean.getDuration());
		return view;
	}

}
