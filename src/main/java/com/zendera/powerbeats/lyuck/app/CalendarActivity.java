/*
 * Shows one month as a calendar grid with header labels, and steps the shown month back or forward
 * when a button is tapped. A single Calendar field, pinned to day 1 of the shown month, is given
 * to CalendarGridViewAdapter at setup and again after each step, and the adapter is then told to
 * redraw. onCreate installs a process-wide crash handler, then calls addWidget, which must come
 * after setContentView because it looks the views up by id.
 */
package com.zendera.powerbeats.lyuck.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.lyuck.adapter.CalendarGridViewAdapter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

/**
 * 日历页面，按月显示日历
 */
public class CalendarActivity extends Activity {
	
	private TextView tv_month;
	private TextView tv_week;
	private TextView tv_year;
	private GridView tv_calendar;
	
	/**
	 * Held on the first day of the shown month; the grid and the weekday label both read that day.
	 */
	private Calendar calendar;
	
	private CalendarGridViewAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.group_calendar);
		
		calendar = Calendar.getInstance();  
        // Pinning to day 1 keeps month steps exact: from 31 January, adding one month would clamp
        // to the end of February, while from 1 January it lands on 1 February.
        calendar.set(Calendar.DAY_OF_MONTH, 1);  
        
        /**** 设置默认的未捕获异常处理器 ****/
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				/**** 获取异常信息 ****/
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				ex.printStackTrace(printWriter);
				String version = "" + Build.VERSION.SDK_INT + "\n";
				String model = "" + Build.MODEL + "\n";
				String s = writer.toString();

				Log.d("----[ERROR]----", "----" + writer.toString());
				
				// 发至开发人员邮箱
				Intent data = new Intent(Intent.ACTION_SENDTO);
				data.setData(Uri.parse("mailto:bug@app.example"));
				data.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				data.putExtra(Intent.EXTRA_TEXT, "Version code is " + version + "Model is " + model + s);
				try {
					startActivity(data);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		
		addWidget();
	}
	
	private void addWidget(){
		tv_calendar = (GridView)findViewById(R.id.tv_calendar);
		
		adapter = new CalendarGridViewAdapter(this, calendar);
		
		tv_calendar.setAdapter(adapter);
		
		tv_month  = (TextView)findViewById(R.id.tv_month);
		tv_week  = (TextView)findViewById(R.id.tv_week);
		tv_year  = (TextView)findViewById(R.id.tv_year);
		// MONTH is zero-based, so March (2) is shown as 3 followed by the localized month suffix.
		tv_month.setText((calendar.get(Calendar.MONTH)+1)+getResources().getString(R.string.group_calendar_month));
		// Shows the weekday the month begins on, because the calendar sits on day 1.
		tv_week.setText(""+getWeek(calendar));
		tv_year.setText(""+calendar.get(Calendar.YEAR));
		
	}
	
	/**
	 * For an id other than the two arrows, the month stays the same but the labels are still
	 * refreshed.
	 */
	public void onClick(View v){
		switch(v.getId()){
		case R.id.btn_next://设置日历的下一个月
			calendar.add(Calendar.MONTH, 1);
			adapter.setCalStartDate(calendar);
			adapter.notifyDataSetChanged();
			break;
		case R.id.btn_last://设置日历的上一个月
			calendar.add(Calendar.MONTH, -1);
			adapter.setCalStartDate(calendar);
			adapter.notifyDataSetChanged();
			break;
		}
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		int month = calendar.get(Calendar.MONTH);
		int week = calendar.get(Calendar.DAY_OF_WEEK);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		Log.d("", "----["+month+"]--["+week+"]--["+day+"]----");
		tv_month.setText((calendar.get(Calendar.MONTH)+1)+getResources().getString(R.string.group_calendar_month));
		tv_week.setText(""+getWeek(calendar));
		tv_year.setText(""+calendar.get(Calendar.YEAR));
	}
	
	/**
	 * Maps DAY_OF_WEEK, SUNDAY (1) through SATURDAY (7), to a localized string; the empty default
	 * is returned only if no case matches.
	 */
	public String getWeek(Calendar c){
		String s = "";
		switch(c.get(Calendar.DAY_OF_WEEK)){
		case Calendar.SUNDAY://星期天
			s = getResources().getString(R.string.calendar_activity_day);
			break;
		case Calendar.MONDAY://星期一
			s = getResources().getString(R.string.calendar_activity_one);
			break;
		case Calendar.TUESDAY://星期二
			s = getResources().getString(R.string.calendar_activity_two);
			break;
		case Calendar.WEDNESDAY://星期三
			s = getResources().getString(R.string.calendar_activity_three);
			break;
		case Calendar.THURSDAY://星期四
			s = getResources().getString(R.string.calendar_activity_four);
			break;
		case Calendar.FRIDAY://星期五
			s = getResources().getString(R.string.calendar_activity_five);
			break;
		case Calendar.SATURDAY://星期六
			s = getResources().getString(R.string.calendar_activity_six);
			break;
		}
		return s;
	}
	
}
