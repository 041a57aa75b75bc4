/*
 * Shows totals of stored activity records for one week or one month: distance, active time,
 * average speed and calories, read through CommonDBM. The shared Calendar ca marks the displayed
 * period. In week mode it rests on the period's Monday, and in month mode on the period's last
 * day. The previous and next buttons move it from there, so each step depends on where the last
 * one left it. Each period change rewrites the labels and last_date, then calls getDataInfo, which
 * queries the matching rows and writes the sums into four text views.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zendera.powerbeats.db.CommonDBM;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat") public class StatisticalDataActivity extends Activity implements View.OnClickListener{
	private RadioGroup radgroup;
	private Button btn_back;
	private Button btn_up;
	private Button btn_next;
	private TextView tvyear;
	private TextView tvmuoth;
	
	private TextView tv_km;
	private TextView tv_min;
	private TextView tv_km_h;
	private TextView tv_cal;
	
	private CommonDBM comdbm;
	private Cursor cursor;
	/**
	 * Pattern shared by first_date, last_date, getTime and StrToDate, so dates written with it can
	 * be parsed back by them.
	 */
	private SimpleDateFormat sdf_zhou =new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat sdf_month =new SimpleDateFormat("MM");
	private SimpleDateFormat sdf_year =new SimpleDateFormat("yyyy");
	private SimpleDateFormat sdf_day =new SimpleDateFormat("dd");
	private Calendar ca =Calendar.getInstance();
	/**
	 * 1 means week mode and 0 means month mode; onClick uses it to decide how to step ca.
	 */
	private int selectWeek =1;
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat sdf;
	/**
	 * Last day of the displayed period as yyyyMMdd; the next button compares it with today to stop
	 * at the present.
	 */
	private String last_date;
	private String first_date;
	private String strYear;
	private String strMonth;
	private String strDay;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.statistical_data);
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				final Writer result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);
				ex.printStackTrace(printWriter);
				String phoneVersion = Build.VERSION.SDK_INT + "\n";
				String phoneModel = Build.MODEL + "\n";
				String errorReport = result.toString();

				Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
				sendIntent.setData(Uri.parse("mailto:bugs@reports.example"));
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Version code is " + phoneVersion + "Model is " + phoneModel + errorReport);
				try {
					startActivity(sendIntent);
				} finally {
					// 交给系统原来的处理器结束进程
					if (PowerbeatsApplication.defaultHandler != null)
						PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
				}
			}
		});
		strYear =getString(R.string.year);
		strMonth =getString(R.string.month);
		strDay =getString(R.string.day);
		
		// The suffix strings sit between the MM and dd fields, so a date renders as a two-digit
		// month, the month suffix, a two-digit day and the day suffix.
		String staDate ="MM"+strMonth+"dd"+strDay;
		sdf =new SimpleDateFormat(staDate);
		comdbm =new CommonDBM(StatisticalDataActivity.this);	
		initView();
		addListener();
		// setInfo needs sdf and the views from initView, so it must run after both.
		setInfo();
	}

	private void initView() {
		radgroup =(RadioGroup)findViewById(R.id.rad_group);
		btn_back =(Button)findViewById(R.id.statistical_data_back);
		btn_up =(Button)findViewById(R.id.statistical_data_up);
		btn_next =(Button)findViewById(R.id.statistical_data_next);
		
		tvyear =(TextView)findViewById(R.id.tv_year);
		tvmuoth =(TextView)findViewById(R.id.tv_muoth);
		
		tv_km =(TextView)findViewById(R.id.tv_km);
		tv_min =(TextView)findViewById(R.id.tv_min);
		tv_km_h =(TextView)findViewById(R.id.tv_km_h);
		tv_cal =(TextView)findViewById(R.id.tv_cal);
	}
	
	private void setInfo() {
		// Starts from today and sets the weekday to Monday within the calendar's current week, so
		// first_date is that Monday.
		ca.setTime(new Date(System.currentTimeMillis()));
		ca.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);//获取这周的星期一
		String start =sdf_zhou.format(ca.getTime());
		first_date=start;
		String dw_1 = sdf.format(ca.getTime());
		// Moves one week on and takes that week's Sunday as the period end; the year label is
		// taken from this Sunday.
		ca.add(Calendar.WEEK_OF_YEAR, +1);
		ca.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);//获取这周的星期日
		String end =sdf_zhou.format(ca.getTime());
		last_date =end;
		String dw_2 = sdf.format(ca.getTime());
		tvmuoth.setText(dw_1+"--"+dw_2);
		tvyear.setText(sdf_year.format(ca.getTime())+strYear);
		ca.add(Calendar.DAY_OF_MONTH, -6);// 回到本周一: 上一周/下一周都从所显示周的周一算起
		// iweek 0 selects the query by end-date timestamps.
		getDataInfo(first_date,last_date,0);
	}

	// yyyyMMdd date as a string of epoch seconds
	@SuppressLint("SimpleDateFormat")
	public static String getTime(String user_time)
	{
		String re_time = null;
	SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");	
	Date d ;
	try {
	d = sdf.parse(user_time);
	long l = d.getTime();
	// Parsing uses the default time zone, so the value is local midnight. Keeping the first ten
	// digits of the millisecond count equals dividing by 1000 while the count has thirteen digits,
	// e.g. 1700000000000 gives "1700000000".
	re_time = String.valueOf(l).substring(0, 10);
	} 
	catch (ParseException e) {
	e.printStackTrace();
	}
	// Null when the text does not match yyyyMMdd.
	return re_time;
	}

	/**
	 * With iweek 0, strStart and strLast are yyyyMMdd dates, and rows are chosen by i_end_date
	 * between their epoch seconds. Otherwise they are a year and an unpadded month, matched
	 * against i_year and i_month. Only rows with i_flag = 4 count. If either week date is empty,
	 * where stays empty and no view is updated.
	 */
	private void getDataInfo(String strStart, String strLast,int iweek) {
		int I_TOTAL_DISTANCE;
		double km = 0;
		int index;
		double time = 0;
		int runAfterTime;
		double sudu= 0;
		String runAfterState;
		String statisticalCal;
		String strDay;
		String strMon;
		String strYear;
		String strOrderby;
		int	cal = 0;
		
		String where ="";
		if(iweek==0){
			if(!(strStart == null | strStart.equals("") ) && !(strLast == null |strLast.equals(""))){
				String start =getTime(strStart);
				String end =String.valueOf(Long.parseLong(getTime(strLast))+24*3600);// 到周日 24:00, 周日也算在本周
				Log.e("","---时间 start="+start+"---end="+end);
				where ="i_flag = 4 "+" and "+"i_end_date"+" > '"+start+"' and "+"i_end_date< '"+end+"' ";
			}
		}else{
			where ="i_flag = 4 "+" and "+"i_year"+" = '"+strStart+"' and "+"i_month"+"= '" + strLast + "' ";
		}
		
		Log.e("","where="+where);
		if (!where.equals("")) {
			strOrderby ="i_end_date"+" ASC";
			cursor =comdbm.queryData("i_data", where, strOrderby);
			int I_WALK_DISTANCE ;
			int I_RUN_DISTANCE ;
			 // Row count, used later as the divisor for the speed average.
			 index = cursor.getCount();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Log.e("", "Count=" + cursor.getCount());
				runAfterTime = 0;
				runAfterState ="";
				// Each numeric column is read as a string and parsed, so a non-numeric value
				// throws NumberFormatException here.
				I_TOTAL_DISTANCE =Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_distance")));
				I_WALK_DISTANCE =Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_wdistance")));
				I_RUN_DISTANCE =Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_rdistance")));
				km += I_TOTAL_DISTANCE ;
				statisticalCal =cursor.getString(cursor.getColumnIndex("i_calories"));
				Log.e("","Cal="+statisticalCal);
			
				cal +=Integer.parseInt(statisticalCal);
				sudu +=Double.parseDouble(cursor.getString(cursor.getColumnIndex("i_speed")));
				
				// Only positive values among the three durations are added, e.g. 300, 0 and 120
				// add 420 to time.
				int runtime =Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_sduration")));
				if(runtime>0){
					runAfterTime +=runtime;
					runAfterState +="A";
				}
				runtime =Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_wduration")));
				if(runtime>0){
					runAfterTime +=runtime;
					runAfterState +="B";
				}
				runtime =Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_rduration")));
				if(runtime>0){
					runAfterTime +=runtime;
					runAfterState +="C";
				}
				time +=runAfterTime ;
				 strDay =cursor.getString(cursor.getColumnIndex("i_day"));
			     strMon =cursor.getString(cursor.getColumnIndex("i_month"));
				 strYear =cursor.getString(cursor.getColumnIndex("i_year"));
				String str =strYear+"-"+strMon+"-"+strDay;
						
				cursor.moveToNext();
			}
			cursor.close();
			
			
			// km holds the summed i_distance; dividing by 1000 and formatting to two places shows
			// e.g. 12340 as "12.34".
			tv_km.setText(String.format("%.2f", km/1000));
			if(time==0){
				tv_km_h.setText("0");
				
			}else{
			// Plain mean of i_speed over all rows, not weighted by distance or duration. The view
			// shows "0" when the summed duration is zero, and this also covers an empty result
			// where index would be zero.
			sudu =sudu/index;	
			tv_km_h.setText(String.format("%.2f", sudu));
			}
			String stime;
			// Sums under 60 show as a two-decimal fraction of 60, e.g. 45 gives "0.75". Larger
			// sums are divided by 60 with truncation, e.g. 150 gives "2".
			if(time<60){
				stime =String.format("%.2f", time/60);
			}else{
				stime ="" +((int)time)/60;
			}
			tv_min.setText(stime);
			tv_cal.setText(""+cal);
		}
	}
	private void addListener() {
		btn_back.setOnClickListener(this);
		btn_up.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		
		radgroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				// Switching back to week mode calls setInfo, which resets ca to the current week.
				case R.id.rad_btn_week:{
					selectWeek =1;
					Log.e("","------week-------");
					setInfo();
					}
					break;

				case R.id.rad_btn_muoth:
					selectWeek =0;
					// Lands ca on the last day of the current month, e.g. 15 March, then 15 April,
					// 1 April and 31 March. ca stays there so previous and next step from it.
					ca.setTime(new Date(System.currentTimeMillis()));
					ca.add(Calendar.MONTH, +1);  // 向后推一个月
					ca.set(Calendar.DATE, 1);     // 得到同月的第一天
					ca.add(Calendar.DATE, -1);	// 得到上一个月最后一天
					String dm_2 = sdf_month.format(ca.getTime());
					
					last_date =sdf_zhou.format(ca.getTime());
					tvmuoth.setText(dm_2+getString(R.string.month));
					String stryear =sdf_year.format(ca.getTime());
					
					tvyear.setText(stryear+getString(R.string.year));
					// Drops a leading zero, so "03" is passed to the i_month match as "3".
					if(dm_2.substring(0, 1).equals("0")){
						dm_2 =dm_2.substring(1, 2);
					}
					getDataInfo(stryear, dm_2,1);
					
					Log.e("","------muoth-------");
					break;
				}
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.statistical_data_back:
			finish();
			break;
		case R.id.statistical_data_up:
			if(selectWeek==1){
				// In a calendar whose weeks start on Sunday, setting Sunday from the displayed
				// Monday M gives M-1, which becomes last_date. Stepping back a day and setting
				// Monday then reaches M-7, where ca stays for the next press.
				ca.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);//获取这周的星期日
				String end =sdf_zhou.format(ca.getTime());
				last_date =end;
				String dw_2 = sdf.format(ca.getTime());
				
				ca.add(Calendar.DAY_OF_WEEK, -1);// 向前推1天
				ca.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);//获取这周的星期一
				String start =sdf_zhou.format(ca.getTime());
				first_date=start;
				String dw_1 = sdf.format(ca.getTime());
				
				Log.e("","---------"+dw_1+"--"+dw_2);
				tvmuoth.setText(dw_1+"--"+dw_2);
				tvyear.setText(sdf_year.format(ca.getTime())+getString(R.string.year));
				getDataInfo(first_date,last_date,0);
			}else{//选择的是month
				// ca is on the last day of the displayed month; going to day 1 and back one day
				// gives the last day of the previous month.
				ca.set(Calendar.DATE, 1);     // 得到同月的第一天
				ca.add(Calendar.DATE, -1);	// 得到上一个月最后一天
				String dm_2 = sdf_month.format(ca.getTime());
				last_date =sdf_zhou.format(ca.getTime());
				tvmuoth.setText(dm_2+getString(R.string.month));
				String stryear =sdf_year.format(ca.getTime());
				
				tvyear.setText(stryear+getString(R.string.year));
				if(dm_2.substring(0, 1).equals("0")){
					dm_2 =dm_2.substring(1, 2);
				}
				getDataInfo(stryear, dm_2,1);
			}
			break;
		case R.id.statistical_data_next:
			// Next is refused while last_date is today, or while last_date's local midnight is
			// later than now. If last_date fails to parse, lastlong stays 0, diff is negative and
			// the step goes ahead.
			String newdatestr =sdf_zhou.format(new Date(System.currentTimeMillis()));
			Long newlong =new Date(System.currentTimeMillis()).getTime();
			Long lastlong =0l;
			Date newdate =StrToDate(last_date);
			if(newdate !=null){
				lastlong =newdate.getTime();
			}
			long diff =lastlong - newlong;
			if(selectWeek ==1){
				if(newdatestr.equals(last_date)){
					Toast.makeText(this, R.string.group_runked_not_notes, Toast.LENGTH_SHORT)
		 			.show();
				}else{
					if(diff>0){
						Toast.makeText(this, R.string.group_runked_not_notes, Toast.LENGTH_SHORT)
						.show();
					}else{
						// From Monday M, adding two weeks and setting Sunday gives M+13 in a
						// Sunday-first week. Stepping back a week and setting Monday gives M+7, so
						// the new week runs from M+7 to M+13 and ca rests on its Monday.
						ca.add(Calendar.WEEK_OF_YEAR, +2);  //向后推两周
						ca.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);//获取这周的星期日
						String end =sdf_zhou.format(ca.getTime());
						last_date =end;
						String dw_2 = sdf.format(ca.getTime());
						ca.add(Calendar.WEEK_OF_YEAR, -1);  //上一周
						ca.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);//获取这周的星期一
						String start =sdf_zhou.format(ca.getTime());
						String dw_1 = sdf.format(ca.getTime());
						tvmuoth.setText(dw_1+"--"+dw_2);
						tvyear.setText(sdf_year.format(ca.getTime())+getString(R.string.year));
						getDataInfo(start,last_date,0);
				}
			}
			}else{
				if(newdatestr.equals(last_date)){
					Toast.makeText(this, R.string.group_runked_not_notes, Toast.LENGTH_SHORT)
		 			.show();
				}else{
					if(diff>0){
						Toast.makeText(this, R.string.group_runked_not_notes, Toast.LENGTH_SHORT)
						.show();
					}else{
				// From a month's last day, adding two months and then going to day 1 and back one
				// day gives the next month's last day, e.g. 31 January, then 31 March, 1 March and
				// 28 or 29 February.
				ca.add(Calendar.MONTH, +2);  // 向后推两个月
				ca.set(Calendar.DATE, 1);     // 得到同月的第一天
				ca.add(Calendar.DATE, -1);	// 得到上一个月最后一天
				String dm_2 = sdf_month.format(ca.getTime());
				
				last_date =sdf_zhou.format(ca.getTime());
				tvmuoth.setText(dm_2+getString(R.string.month));
				String stryear =sdf_year.format(ca.getTime());
				
				tvyear.setText(stryear+getString(R.string.year));
				if(dm_2.substring(0, 1).equals("0")){
					dm_2 =dm_2.substring(1, 2);
				}
				getDataInfo(stryear, dm_2,1);
				}
			}
			}
			break;
		}
		
	}
	
	/**
	 * Parses yyyyMMdd at local midnight; prints the stack trace and returns null when the text
	 * does not match.
	 */
	public static Date StrToDate(String str) {   
		   
	      SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");   
	      Date date = null;
		try {
			date = format.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}   
	      return date;   
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reports this screen to the analytics agent under a fixed page and event name; onPause
		// ends the same page name, so the two names must stay equal.
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("运动数据统计");
		MobclickAgent.onEvent(this, "运动数据统计");
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("运动数据统计");
		
	}
}
