/*
 * Grid adapter for one month: blank cells come before day 1, then one cell per day, with no
 * trailing blanks. setCalStartDate recomputes the first day, the blank count and the month length.
 * getItem maps a cell position to a cloned Calendar, which getView renders with the lunar text and
 * a red highlight for today.
 */
package com.zendera.powerbeats.lyuck.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.lyuck.util.Lunar;

import java.util.Calendar;

/**
 * 月历宫格 (7 列, 周日开头): 每天显示公历日期, 下面是农历; 今天高亮
 */
public class CalendarGridViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/** 所显示月份的 1 号 */
	private Calendar calStartDate;
	/** 1 号之前的空格数 */
	private int leadingBlanks;
	private int daysInMonth;

	public CalendarGridViewAdapter(Activity activity, Calendar cal) {
		mInflater = LayoutInflater.from(activity);
		setCalStartDate(cal);
	}

	/** 换成 cal 所在的月份 (复制一份, 不改动传入的对象) */
	public void setCalStartDate(Calendar cal) {
		calStartDate = (Calendar) cal.clone();
		calStartDate.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar.SUNDAY is 1, so a month starting on Sunday has 0 blanks and one starting on
		// Wednesday (4) has 3.
		leadingBlanks = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		daysInMonth = calStartDate.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	public int getCount() {
		// Example: 3 blanks plus 31 days gives 34 cells. After changing the month, callers must
		// call notifyDataSetChanged for the grid to redraw.
		return leadingBlanks + daysInMonth;
	}

	/** 该格的日期, 空格返回 null */
	@Override
	public Calendar getItem(int position) {
		// With 3 blanks, position 3 is day 1 and position 33 is day 31; any other position returns
		// null.
		int day = position - leadingBlanks + 1;
		if (day < 1 || day > daysInMonth) {
			return null;
		}
		Calendar c = (Calendar) calStartDate.clone();
		c.set(Calendar.DAY_OF_MONTH, day);
		return c;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.calendar_item, parent, false);
		}
		TextView tvDay = (TextView) convertView.findViewById(R.id.calendar_item_day);
		TextView tvLunar = (TextView) convertView.findViewById(R.id.calendar_item_lunar);
		Calendar c = getItem(position);
		// Recycled views may hold old text, so blank cells are explicitly emptied.
		if (c == null) {
			tvDay.setText("");
			tvLunar.setText("");
			return convertView;
		}
		tvDay.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
		tvLunar.setText(new Lunar(c).toString());
		Calendar today = Calendar.getInstance();
		// Compares year and day of year, not the time of day.
		boolean isToday = today.get(Calendar.YEAR) == c.get(Calendar.YEAR)
				&& today.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
		tvDay.setTextColor(isToday ? Color.RED : Color.BLACK);
		tvLunar.setTextColor(isToday ? Color.RED : Color.GRAY);
		return convertView;
	}
}
