/*
 * Uploads every stored workout record not yet flagged as uploaded and then flags the ones it sent.
 * The constructor reads uid and token and calls getStrJson, which walks the i_data rows whose
 * i_isupload is '0', turns each into a JSON object, records its GUID in sentIds and stores the row
 * count in upload_count. run posts that body from a worker thread. The handler, bound to the
 * constructing thread, reacts to ret 1 by showing a toast and starting GetRecordThread when rows
 * were pending, then flags only the rows whose GUID is in sentIds. getStrJson also resets static
 * movement state in MovementSelectType and PowerbeatsApplication for each row it reads.
 */
package com.zendera.powerbeats.thread;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.MovementSelectType;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.db.CommonDBM;
import com.zendera.powerbeats.test.DBTest;
import com.zendera.powerbeats.util.HttpUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadDBThread implements Runnable {
	private SharedPreferences sp;
	private String UID;
	private String TOTEN;
	private Context context;
	/**
	 * Body built once during construction, so run sends the snapshot taken at that moment.
	 */
	private String Strjson;
	/**
	 * Count of pending rows, including rows later skipped for empty dates; it decides whether the
	 * toast and the record refresh happen.
	 */
	private int upload_count = 0;
	// 本次上传里送出的记录 (GUID)
	private ArrayList<String> sentIds = new ArrayList<String>();

	public UploadDBThread(Context c) {
		this.context = c;
		 DBTest db=new DBTest(context);
		 db.QueryMovementDB();
		sp = this.context.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		UID = sp.getString("i_uid", "");
		TOTEN = sp.getString("token", "");
		// Built last because it needs UID and TOTEN and fills upload_count and sentIds, which the
		// handler relies on later.
		Strjson = getStrJson();

	}

	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.obj = HttpUtil.SendRequest(CommonURL.upload, Strjson);
		Log.e("", "---------" + mess.obj.toString());
		handler.sendMessage(mess);
		// 已排队的消息处理完就结束循环, 线程随之退出
		Looper.myLooper().quitSafely();
		Looper.loop();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				if (msg != null) {
					JSONObject json = new JSONObject(msg.obj.toString());
					Log.e("", "-------------------进入保存成绩" + json);
					// Only ret 1 flags rows; any other reply leaves them at '0' so the next upload
					// sends them again.
					if (json.getInt("ret") == 1) {
						if (upload_count > 0) {
							Toast.makeText(
									context,
									context.getResources().getString(
											R.string.saveOK),
									Toast.LENGTH_SHORT).show();

							// Waits 1 s on the handler's thread before starting the record
							// refresh.
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}

							new Thread(new GetRecordThread(context)).start();
						}

						// Pending rows are queried again, so rows added after construction are
						// pending but absent from sentIds and keep '0'.
						String where = "i_isupload = '0'";
						Cursor cursor = new CommonDBM(context).queryData(
								"i_data", where);

						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							String I_GUID = cursor.getString(cursor
									.getColumnIndex("i_id"));
							int updaterows = 0;
							// Example: pending rows A, B and C, where B had an empty start date,
							// leave sentIds holding A and C, so only those two become '1'.
							if (sentIds.contains(I_GUID)) {// 只把送出的那些记录标为已上传
								ContentValues values = new ContentValues();
								values.put("i_isupload", "1");// 状态更改为1已上传,更新到数据库
								updaterows = new CommonDBM(context).update("i_data",
										"i_id = " + DatabaseUtils.sqlEscapeString(I_GUID), values);
							}
							if (updaterows > 0) {
								Log.e("", "---------上传数据成功，更改数据库成功，GUID=" + I_GUID);
							}
							cursor.moveToNext();
						}
						cursor.close();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Each call appends to sentIds and overwrites upload_count. Numeric columns go through
	 * parseInt or parseDouble, so a null or non-numeric value throws and stops the whole build.
	 */
	public String getStrJson() {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		String where = "i_isupload = '0'";
		Cursor cursor = new CommonDBM(context).queryData(
				"i_data", where);
		int count = cursor.getCount();
		// Counts every matching row before any are skipped.
		upload_count = count;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String I_GUID = cursor.getString(cursor.getColumnIndex("i_id"));
			String I_UID = cursor.getString(cursor.getColumnIndex("i_uid"));
			String startdate = cursor.getString(cursor
					.getColumnIndex("i_start_date"));
			// A row with an empty start or end date is neither sent nor put in sentIds, so it
			// stays pending.
			if(startdate.equals("")){
				cursor.moveToNext();
				continue;
			}
			double I_Start_date=Double.parseDouble(startdate);
			
			String enddate=cursor.getString(cursor.getColumnIndex("i_end_date"));
			if(enddate.equals("")){
				cursor.moveToNext();
				continue;
			}
			double I_End_date=Double.parseDouble(enddate);
			
			String I_Device_id = cursor.getString(cursor
					.getColumnIndex("i_device_id"));
			int I_Flag = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_flag")));
			double I_Speed = Double.parseDouble(cursor.getString(cursor
					.getColumnIndex("i_speed")));
			int I_Duration = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_duration")));
			int I_Steps = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_steps")));
			int I_Distance = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_distance")));
			int I_Calories = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_calories")));
			int I_SDuration = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_sduration")));
			int I_WDuration = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_wduration")));
			String str_I_WSteps = cursor.getString(cursor
					.getColumnIndex("i_wspteps"));
			// Only i_wspteps falls back to "0" when null or empty; the other numeric columns get
			// no such default.
			if (str_I_WSteps == null || str_I_WSteps.equals("")) {
				str_I_WSteps = "0";
			}
			int I_WSteps = Integer.parseInt(str_I_WSteps);
			int I_WDistance = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_wdistance")));
			int I_WCalories = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_wCalories")));
			int I_RDuration = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_rduration")));
			int I_RSteps = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_rspteps")));
			int I_RDistance = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_rdistance")));
			int I_RCalories = Integer.parseInt(cursor.getString(cursor
					.getColumnIndex("i_rCalories")));

			String I_YEAR = cursor.getString(cursor.getColumnIndex("i_year"));
			String I_MONTH = cursor
					.getString(cursor.getColumnIndex("i_month"));
			String I_DAY = cursor.getString(cursor.getColumnIndex("i_day"));

			// 轨迹, 运动类型, 最快一公里和完成状态都取这条记录自己入库时的值
			String jsonLngLat = cursor.getString(cursor.getColumnIndex("i_latlog"));
		    String MovmentType = cursor.getString(cursor.getColumnIndex("i_movement_type"));
		    String MovmentTypeSub = cursor.getString(cursor.getColumnIndex("i_movement_type_sub"));
			String MovmentModelTimeSum = cursor.getString(cursor.getColumnIndex("i_movement_fastest"));
		    String MovementFinish = cursor.getString(cursor.getColumnIndex("i_movement_finish"));
			
		    Log.e("", "----------------最快公里数="+MovmentModelTimeSum);
		    // These static fields are reset for every row read, while the uploaded values come
		    // from the row's own columns.
		    MovementSelectType.movementType=0;
		    MovementSelectType.movementTypeSub="0";
		    PowerbeatsApplication.timeModelTimeSum=0;
		    PowerbeatsApplication.isMovementFinish=true;
		    PowerbeatsApplication.latlngList.clear();

			JSONObject json = new JSONObject();
			try {
				json.put("GUID", I_GUID);
				json.put("UserID", I_UID);
				json.put("Device_id", I_Device_id);
				json.put("TimeBegin", I_Start_date);
				json.put("TimeEnd", I_End_date);
				json.put("Flag", I_Flag);
				json.put("Duration_t", I_Duration);
				json.put("Step_t", I_Steps);
				json.put("Distance_t", I_Distance);
				json.put("Speed_t", I_Speed);
				json.put("Calorie_t", I_Calories);
				json.put("Time_s", I_SDuration);
				json.put("Time_w", I_WDuration);
				json.put("Step_w", I_WSteps);
				json.put("Distance_w", I_WDistance);
				json.put("Calorie_w", I_WCalories);
				json.put("Time_r", I_RDuration);
				json.put("Step_r", I_RSteps);
				json.put("Distance_r", I_RDistance);
				json.put("Calorie_r", I_RCalories);
				json.put("Year", I_YEAR);
				json.put("Month", I_MONTH);
				json.put("Day", I_DAY);
				// RecordDate is the zero-padded date, e.g. year 123, month 4, day 5 give
				// "01230405".
				json.put(
						"RecordDate",
						String.format("%04d%02d%02d", Integer
								.parseInt(I_YEAR), Integer.parseInt(I_MONTH),
								Integer.parseInt(I_DAY)));
				// i_latlog must hold a JSON array string; otherwise the JSONException skips the
				// remaining puts, so Path_points and the fields after it are missing from that
				// record.
				json.put("Path_points", new JSONArray(jsonLngLat));
				json.put("Sports_mode", MovmentType);
				json.put("Race_type", MovmentTypeSub);
				json.put("Mile_fast", MovmentModelTimeSum);
				json.put("Finish", MovementFinish);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The object is added even after a failed put, so the array and sentIds always hold
			// the same records.
			jsonArray.put(json);
			sentIds.add(I_GUID);
			cursor.moveToNext();
		}
		cursor.close();
		try {
			// When nothing is pending, data is an empty array and the request is still built.
			jsonObject.put("uid", UID);
			jsonObject.put("token", TOTEN);
			jsonObject.put("data", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e("", "-----jsonArray.toString():" + jsonArray.toString());
		return jsonObject.toString();
	}
}
