/*
 * Downloads about 90 days of the user's exercise records and stores the ones missing locally in
 * the i_data table. The constructor reads uid and token from the i_user preferences and builds the
 * time window and JSON body. run() posts the body to CommonURL.data_get on a worker thread and
 * sends the reply to the handler field. That handler is created with the object, so it runs on the
 * constructing thread's Looper, which that thread must have. The handler inserts new rows, shows a
 * toast, broadcasts a view refresh and then starts GetRecordThread.
 */
package com.zendera.powerbeats.thread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.db.CommonDBM;
import com.zendera.powerbeats.db.DatabaseHepler;
import com.zendera.powerbeats.util.HttpUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//下载数据库
@SuppressLint("SimpleDateFormat")
public class DownloadDBbyUid implements Runnable {
	// 声明活动对象
	private Activity context;
	private String StrJson;
	
	// 自身数据库对象
	private DatabaseHepler database;
	// 数据库对象
	private SQLiteDatabase db;
	private int starttime;
	private int endtime;
	
	//初始化
	public DownloadDBbyUid(Activity context) {
		this.context = context;
		database = new DatabaseHepler(context);
		db = database.getReadableDatabase();
		
		//获取USER_ID
		SharedPreferences sp = context.getSharedPreferences("i_user",
		Context.MODE_PRIVATE);				
		String UID = sp.getString("i_uid", "");
		String TOKEN = sp.getString("token", "");
		
		//设置时间范围
		Date dt = new Date(); 
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd"); 
        String End_Time = df.format(dt)+" 23:59:00";
        try {
			// df has only a date pattern, so parsing End_Time reads the date and ignores the
			// trailing time. dt becomes midnight today, and the 90-day step works on whole days.
			dt = df.parse(End_Time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        Calendar cal = Calendar.getInstance();   
        cal.setTime(dt); 
        cal.add(Calendar.DAY_OF_MONTH, -90); 
        // Example: if today is day D, the window runs from D minus 90 days at 00:00:00 to D at
        // 23:59:00, which spans 91 calendar dates; both bounds are sent as seconds from getTime.
        String Start_Time = df.format( cal.getTime())+" 00:00:00";
        
		//获取起始时间和结束时间的时间戳
		starttime = getTime(Start_Time);
		endtime = getTime(End_Time);
		
		//请求参数转成json数据
		JSONObject str = new JSONObject();
		try {
			// An empty or non-numeric saved uid makes parseInt throw NumberFormatException, which
			// this catch does not cover. Here uid is sent as a number, while the other request
			// threads send it as a string.
			str.put("uid", Integer.parseInt(UID)); 
			str.put("token", TOKEN);
			str.put("start_time", starttime);
			str.put("end_time", endtime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StrJson = str.toString();
		Log.e("","-------url="+"https://api.service.example/data/get");
	}
	//时间转换函数
	public int getTime(String user_time){
		// Converts a local 'yyyy-MM-dd HH:mm:ss' time to epoch seconds by keeping the first 10
		// digits of the millisecond value, which equals dividing by 1000 while that value has 13
		// digits. If parsing fails, re_time stays null and Integer.parseInt throws
		// NumberFormatException.
		String re_time = null;
	    SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Date d;
		try {
			d = sdf.parse(user_time);
			long l = d.getTime();
			String str = String.valueOf(l);
			re_time = str.substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	    return Integer.parseInt(re_time);
	}
	public void run() {
		Looper.prepare();
		// 实例化Message对象
		Message mess = new Message();
		// The HTTP call runs on the worker thread, while handleMessage, which does the database
		// work, runs on the thread that built this object.
		mess.obj = HttpUtil.SendRequest(CommonURL.data_get,
				StrJson);
		handler.sendMessage(mess);
		// 已排队的消息处理完就结束循环, 线程随之退出
		Looper.myLooper().quitSafely();
		// The reply was queued on the handler's Looper, not on the one prepared here, so this loop
		// has nothing of its own to process.
		Looper.loop();
	}

	// 下载数据的handler
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A null or empty reply ends handling silently: no toast, broadcast or record fetch
			// follows.
			if (msg.obj == null || msg.obj.toString().equals("")) {
				return;
			}
			String strJson = msg.obj.toString();
			try {
				JSONObject json = new JSONObject(strJson);
				// A missing key throws JSONException into the catch below. A bad row therefore
				// stops the loop, keeps the rows already inserted and skips the toast, broadcast
				// and GetRecordThread.
				int ret = json.getInt("ret");
				//获取数据库成功
				if (ret == 1) {
					JSONObject dataObj = json.getJSONObject("data");
					JSONArray rowArray = dataObj.getJSONArray("rows");
					
					//循环提取成功后的日志记录
					for (int i = 0; i < rowArray.length(); i++) {
						JSONObject rowObj = rowArray.getJSONObject(i);
						
						JSONObject valueObj = rowObj.getJSONObject("value");
						
						String GUID = valueObj.getString("GUID");
						CommonDBM common = new CommonDBM(context);
						// Rows are deduplicated by GUID against i_id. sqlEscapeString quotes the
						// GUID so that quotes inside it cannot break the WHERE clause.
						Cursor old = common.queryData("i_data", "i_id = " + DatabaseUtils.sqlEscapeString(GUID));
						int found = old.getCount();
						old.close();
						if (found > 0) {// 本地已有这条记录
							continue;
						}
						
						String Distance_t = valueObj.getString("Distance_t");
						String Distance_r = valueObj.getString("Distance_r");
						String Flag = valueObj.getString("Flag");
						String I_DAY = valueObj.getString("Day");
						String Step_r = valueObj.getString("Step_r");
						String Distance_w = valueObj.getString("Distance_w");
						String TimeBegin = valueObj.getString("TimeBegin");
						String Month = valueObj.getString("Month");
						String Year = valueObj.getString("Year");
						String Calorie_w = valueObj.getString("Calorie_w");
						String Speed_t = valueObj.getString("Speed_t");
						String Calorie_t = valueObj.getString("Calorie_t");
						String Duration_t = valueObj.getString("Duration_t");
						String Calorie_r = valueObj.getString("Calorie_r");
						String Time_r = valueObj.getString("Time_r");
						String Step_t = valueObj.getString("Step_t");
						String Time_s = valueObj.getString("Time_s");
						String Step_w = valueObj.getString("Step_w");
						String Time_w = valueObj.getString("Time_w");
						String TimeEnd = valueObj.getString("TimeEnd");
						String UserID = valueObj.getString("UserID");
						
						double dou_start=Double.parseDouble(TimeBegin);
						double  dou_end=Double.parseDouble(TimeEnd);
						// The cast truncates decimal times, so "1234.9" is stored as "1234".
						// Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
						String str_start_time=String.valueOf((int)dou_start);
						String str_end_time=String.valueOf((int)dou_end);
						// isNull is true for a missing or JSON-null key. A missing Path_points
						// stays null, so i_latlog is stored as NULL, while the other four optional
						// fields fall back to empty strings.
						String  Path_points = null;
						String Sports_mode = "";
						String Race_type = "";
						String Mile_fast = "";
						String Finish = "";
						if(!valueObj.isNull("Path_points")){
							  Path_points = valueObj.getString("Path_points");
						}
						
						if(!valueObj.isNull("Sports_mode")){
							  Sports_mode = valueObj.getString("Sports_mode");
						}
						if(!valueObj.isNull("Race_type")){
							  Race_type = valueObj.getString("Race_type");
						}
						if(!valueObj.isNull("Mile_fast")){
							  Mile_fast = valueObj.getString("Mile_fast");
						}
						if(!valueObj.isNull("Finish")){
							  Finish = valueObj.getString("Finish");
						}
						
						

						ContentValues cValues = new ContentValues();
						cValues.put("i_id", GUID);
						cValues.put("i_year", Year);
						cValues.put("i_month", Month);
						cValues.put("i_day", I_DAY);
						cValues.put("i_uid", UserID);
						cValues.put("i_start_date", str_start_time);
						cValues.put("i_end_date", str_end_time);
						cValues.put("i_flag", Flag);
						cValues.put("i_speed", Speed_t);
						cValues.put("i_duration", Duration_t);
						cValues.put("i_steps", Step_t);
						cValues.put("i_distance", Distance_t);
						cValues.put("i_calories", Calorie_t);
						
						cValues.put("i_sduration", Time_s);
						// Only the s duration comes from the server; the s step, distance and
						// calorie columns are always stored as 0.
						cValues.put("i_sspteps", 0);
						cValues.put("i_sdistance", 0);
						cValues.put("i_SCalories", 0);
						
						cValues.put("i_wduration", Time_w);
						cValues.put("i_wspteps", Step_w);
						cValues.put("i_wdistance", Distance_w);
						cValues.put("i_wCalories", Calorie_w);
						
						cValues.put("i_rduration", Time_r);
						cValues.put("i_rspteps", Step_r);
						cValues.put("i_rdistance", Distance_r);
						cValues.put("i_rCalories", Calorie_r);
						cValues.put("i_isupload", "1");
						
						cValues.put("i_latlog", Path_points);
						cValues.put("i_movement_type", Sports_mode);
						cValues.put("i_movement_type_sub", Race_type);
						cValues.put("i_movement_fastest", Mile_fast);
						cValues.put("i_movement_finish", Finish);
						
					
						long rowId = db.insert("i_data", null,cValues);
						// insert returns -1 on failure, so any positive row id counts as success.
						if (rowId > 0) {
							Log.e("", "---0---成功同步数据：" + GUID);
						} else 
						{
							Log.e("", "---1---同步数据失败");
						}			
						
					}
					//数据全更新完毕后显示
					Toast.makeText(context, R.string.download_db_byuid_ok,Toast.LENGTH_SHORT).show();
					
					//更新显示页面
					Intent intent = new Intent();
			        intent.setAction("com.qiwo.bhald.action.UPDATE_MAINVIEW");
			        context.sendBroadcast(intent);
			        
					// The Context constructor leaves GetRecordThread's own handler in charge of
					// the reply. Because that object is built here, its handler binds to this same
					// Looper.
					new Thread(new GetRecordThread(context)).start();
				} 
				//服务发生异常
				else
				{
					Toast.makeText(context, R.string.not_note,Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
