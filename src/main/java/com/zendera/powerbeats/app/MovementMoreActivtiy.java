/*
 * Shows how the current session compares with the best stored day, with one tab for walking
 * (steps) and one for running (distance). onCreate installs a crash handler, and addwidget reads
 * the "stepcount" and "distance" extras, binds the views and selects the walking tab. Each tab
 * press goes through setMovementMoreTopBtnBG. That method resets both tab backgrounds, highlights
 * one tab and calls getDBSetView, which queries the records again and refills the text views. When
 * records exist, the extras are parsed as numbers at display time. The back button finishes with
 * RESULT_OK.
 */
package com.zendera.powerbeats.app;

import com.zendera.powerbeats.application.PowerbeatsApplication;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.db.CommonDBM;
import com.umeng.analytics.MobclickAgent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.Locale;

public class MovementMoreActivtiy extends Activity implements OnClickListener {
	
	private static final String Tag = "MovementMoreActivtiy";

	/**
	 * Tab codes passed to setMovementMoreTopBtnBG. They are only compared within this class.
	 */
	private final int MOVEMENTMORELEFTCODE = 20 ;
	private final int MOVEMENTMORERIGHTCODE = 21 ; 
	
	/**
	 * Modes passed to getDBSetView. A mode picks both the sort column and which comparison is
	 * written into the text views.
	 */
	private final int WALKSTATE = 0 ;
	private final int RUNSTATE = 1 ;
	
	private CommonDBM comdbm; // 数据库
	private Cursor cursor;

	private Button movement_more_title_left_btn; // 返回主页面
	private Button movement_more_walking; // 走步
	private Button movement_more_run; // 跑步

	private FrameLayout movement_more_bottom_layout ;
	
	/**
	 * 数据库
	 */
	private TextView movement_more_body_absolutely; // 百分比
	private TextView movement_more_body_allkm; // 里程
	private TextView movement_more_bottom_date; // 时间
	private TextView movement_more_body_FromDate;
	private TextView movement_more_body_record;

	/**
	 * Raw extras kept as strings and parsed only when shown. getStringExtra gives null if the
	 * extra is absent. The distance extra is multiplied by 1000 before it is compared with the
	 * stored i_distance, and the stored value is divided by 1000 before the km label is added. So
	 * this value is handled in kilometres and the stored value in metres.
	 */
	private String stepCount = "";// 步数
	private String distance = "";// 公里数

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    Log.e("Tag", "MovementMoreActivtiy");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.movement_more);

		// Replaces the process-wide default handler each time this activity is created. It builds
		// a report from the SDK level, the device model and the stack trace, offers it through a
		// mail intent, and then passes the exception on to PowerbeatsApplication.defaultHandler
		// when that handler is set.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler(){
    		//当有未处理的异常发生时，就会来到这里。ex：程序出现的异常信息
    		//然后通过邮件发送错误报告
    		@Override
    		public void uncaughtException(Thread thread, Throwable ex) {
    			//获取错误信息
    			Writer writer = new StringWriter();
    			PrintWriter printWriter = new PrintWriter(writer);
    			ex.printStackTrace(printWriter);
    			
    			// 获得版本号
    			String msg=Build.VERSION.SDK_INT+"\n";
    			msg+="Model is "+Build.MODEL+"\n";
    			msg+=writer.toString();
    			
    			Intent intent=new Intent(Intent.ACTION_SENDTO);
    			intent.setData(Uri.parse("mailto:bug-report@mail.example"));
    			intent.putExtra(Intent.EXTRA_SUBJECT, "bug report");
    			intent.putExtra(Intent.EXTRA_TEXT, "Version code is "+msg);
    			try {
    			    // Because of the finally block, the hand-off still happens when startActivity
    			    // throws, for example when no app accepts the mail intent.
    			    startActivity(intent);
    			} finally {
    			    // 交给系统原来的处理器结束进程
    			    if (PowerbeatsApplication.defaultHandler != null)
    			        PowerbeatsApplication.defaultHandler.uncaughtException(thread, ex);
    			}
    		}
    	});
		
		addwidget();

	}

	/**
	 * Must run after setContentView, since every findViewById here looks in the movement_more
	 * layout. The last step selects the walking tab, which runs the first query.
	 */
	public void addwidget() {

		stepCount = getIntent().getStringExtra("stepcount");
		distance = getIntent().getStringExtra("distance");

		// Created before the first getDBSetView call at the end of this method, because that call
		// queries through it.
		comdbm = new CommonDBM(this);

		movement_more_title_left_btn = (Button) findViewById(R.id.movement_more_title_left_btn);
		movement_more_walking = (Button) findViewById(R.id.movement_more_walking);
		movement_more_run = (Button) findViewById(R.id.movement_more_run);

		movement_more_body_absolutely = (TextView) findViewById(R.id.movement_more_body_absolutely);
		movement_more_body_allkm = (TextView) findViewById(R.id.movement_more_body_allkm);
		movement_more_bottom_date = (TextView) findViewById(R.id.movement_more_bottom_date);

		movement_more_body_FromDate = (TextView) findViewById(R.id.movement_more_body_FromDate);
		movement_more_body_record = (TextView) findViewById(R.id.movement_more_body_record);

		movement_more_bottom_layout = (FrameLayout)findViewById(R.id.movement_more_bottom_layout);
		
		movement_more_title_left_btn.setOnClickListener(this);
		movement_more_walking.setOnClickListener(this);
		movement_more_run.setOnClickListener(this);
		
		setMovementMoreTopBtnBG(MOVEMENTMORELEFTCODE);
	}

	/**
	 * 读取数据库
	 */
	public void getDBSetView(int istate) {
		
		// If istate matches neither case, the ordering stays an empty string.
		String strOrderby  = "";
		switch (istate) {
		case WALKSTATE:
			strOrderby = "i_steps DESC";
			break;
        case RUNSTATE:
        	strOrderby = "i_distance DESC";
			break;
		}
		// Sorted descending on the chosen column, so the first row is the record day for that
		// mode: most steps when walking, longest distance when running.
		cursor = comdbm.queryData("i_data", "", strOrderby);
		if (cursor != null) {
            if (cursor.getCount() > 0) {	
            	// Only the first row is read.
            	cursor.moveToFirst();

					if (!cursor.isAfterLast()) {

						//里程
						double data = Double.parseDouble(cursor.getString(cursor.getColumnIndex("i_distance")));
						//步数
						int recordSteps = Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_steps")));
						
						// Joined without zero padding, so a single-digit month or day stays one
						// digit in the shown date.
						int year = Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_year")));
						int month = Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_month")));
						int day = Integer.parseInt(cursor.getString(cursor.getColumnIndex("i_day")));
						String strDate = year +"-"+month+"-"+day;
						
						// Day difference between the record date and today. A value of 0 gives the
						// today label and -1 gives the yesterday label. Any other value gets the
						// dayq string appended, and the minus sign is then stripped, so -12 shows
						// as 12 followed by that string.
						long lquot = CommonM.getQuot(strDate, CommonM.getDate());
						
						String dayStr ="";
						if (lquot == 0L) {
							dayStr = getResources().getString(R.string.today);
						} else if(lquot == -1L){
							dayStr = getResources().getString(R.string.yesterday);
						}else{
							dayStr = lquot + getResources().getString(R.string.dayq);
							dayStr = dayStr.replace("-", "");
						}
						
						movement_more_bottom_date.setText(strDate);
						movement_more_body_FromDate.setText(dayStr);
						
						if(istate == WALKSTATE){
						   movement_more_body_record.setText(recordSteps + getResources().getString(R.string.b));
						   // Current steps over record steps, rounded by %.0f. For example, 4500
						   // of 6000 gives 75%.
						   String percent=String.format("%.0f",
			                                   	      (Double.parseDouble(stepCount)/ recordSteps)*100)+"%";
						   String stepb = stepCount+"/"+recordSteps+getResources().getString(R.string.b);
						   
						   movement_more_body_absolutely.setText(percent);
						   movement_more_body_allkm.setText(stepb);
						   
						}else if(istate == RUNSTATE){
							// The record is rounded to one decimal in the US locale and then
							// divided by 1000. For example, 5234.56 becomes "5234.6", then 5.2346,
							// and is shown as 5.2346 followed by the km string.
							movement_more_body_record.setText(String.valueOf(Double.parseDouble(String.format(Locale.US, "%.1f",data))/1000)+ getResources().getString(R.string.km));
							
							double idistance = Double.parseDouble(distance);
							Log.e("", "------="+1000*idistance+"-----="+data+"------"+(1000*idistance)/data);
							// The current kilometres are scaled by 1000 to metres and by 100 for a
							// percentage. For example, 2.5 km against 5000 gives 250000 / 5000,
							// which is 50%.
							String percent =   String.format("%.0f",
 	                   	      (1000*100*idistance)/data)+"%";
							// The current kilometres are rounded to one decimal, and the record is
							// converted the same way as the line above.
							String distances = Double.parseDouble(String.format(Locale.US, "%.1f",idistance))+"/"+
									           Double.parseDouble(String.format(Locale.US, "%.1f",data))/1000+getResources().getString(R.string.km);
							
							movement_more_body_absolutely.setText(percent);
							movement_more_body_allkm.setText(distances);
						}
					
					}
            }else{
            	// With no stored rows, only a toast appears and the bottom layout is hidden. The
            	// other text views keep whatever an earlier tab wrote.
            	CommonM.setToast(this, getString(R.string.movement_more_not_record)+"");
            	movement_more_bottom_layout.setVisibility(View.GONE);
            }
		}

		cursor.close();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Returns RESULT_OK with an intent that names MovementRunActivtiy but carries no extras.
		case R.id.movement_more_title_left_btn:
			Intent intent = new Intent(this, MovementRunActivtiy.class);
			setResult(RESULT_OK, intent);
			finish();
			break;

		case R.id.movement_more_walking: // 走步
			setMovementMoreTopBtnBG(MOVEMENTMORELEFTCODE);
			break;

		case R.id.movement_more_run: // 跑步
			setMovementMoreTopBtnBG(MOVEMENTMORERIGHTCODE);
			break;		
		}
	}

	/**
	 * Puts both tabs back to their unselected drawables. setMovementMoreTopBtnBG calls this first
	 * so that only one tab ends up highlighted.
	 */
	public void DefaultBG(){
		movement_more_walking.setBackgroundResource(R.drawable.record_top_left_btns);
		movement_more_run.setBackgroundResource(R.drawable.record_top_right_btns);
	}
	/**
	 * An index matching neither code leaves both tabs unselected and runs no query.
	 */
	public void setMovementMoreTopBtnBG(int index) {
		DefaultBG();
		switch (index) {
		case MOVEMENTMORELEFTCODE:
			movement_more_walking.setBackgroundResource(R.drawable.record_top_left_btn_s);
		    getDBSetView(WALKSTATE);
			break;
		case MOVEMENTMORERIGHTCODE:
			movement_more_run.setBackgroundResource(R.drawable.record_top_right_btn_s);
			getDBSetView(RUNSTATE);
			break;
		}
	}

	/**
	 * Starts the analytics page on resume, and onPause ends it under the same name. The custom
	 * event is counted on every resume.
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("运动更多"); // 统计页面
		MobclickAgent.onEvent(this, "运动更多"); // 这是一个自定义事件
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("运动更多");
	}

	

}
