/*
 * Fetches the user's record summary from CommonURL.get_record, using uid and token read from the
 * i_user preferences. With the Activity constructor, the given Handler receives the raw reply. The
 * Context constructor leaves Rhandler null, so the built-in handler stores a successful reply in
 * the CommonRecord preferences and broadcasts LEFTALLDATA. Either handler runs on the Looper of
 * whichever thread created it.
 */
package com.zendera.powerbeats.thread;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.zendera.powerbeats.Common.CommonRecord;
import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.app.R;
import com.zendera.powerbeats.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetRecordThread implements Runnable {
	// 声明广播传递附加值常量
	public static final String LEFTALLDATA = "com.qiwo.powerbeats.leftdata";
	public static final int LEFTALLDATACODE = 141115;

	// 声明上下文
	private Context context;
	private Handler Rhandler=null;
	// 声明json数据
	private String StrJson;

	public GetRecordThread(Activity context,Handler Rhandler) {
		this.Rhandler=Rhandler;
		this.context = context;
		// 获取保存的UID值，往服务器传递这个值
		SharedPreferences sp = context.getSharedPreferences("i_user",
				Context.MODE_PRIVATE);
		String UID = sp.getString("i_uid", "");
		String TOKEN = sp.getString("token", "");
		// 请求参数转成json数据
		JSONObject json = new JSONObject();
		try {
			json.put("uid", UID);
			json.put("token", TOKEN);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StrJson = json.toString();
	}
	public GetRecordThread(Context context) {
		this.context = context;
		// 获取保存的UID值，往服务器传递这个值
		SharedPreferences sp = context.getSharedPreferences("i_user",
				Context.MODE_PRIVATE);
		String UID = sp.getString("i_uid", "");
		String TOKEN = sp.getString("token", "");
		// 请求参数转成json数据
		JSONObject json = new JSONObject();
		try {
			json.put("uid", UID);
			json.put("token", TOKEN);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		StrJson = json.toString();
	}

	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.obj = HttpUtil.SendRequest(CommonURL.get_record,
				StrJson);
		// A caller's Handler gets the unparsed reply and does all checking itself, and nothing is
		// saved in that case.
		if(Rhandler==null){
			handler.sendMessage(mess);
		}else{
			Rhandler.sendMessage(mess);
		}
		Log.e("","----url----"+"https://api.service.example/data/get_record");
		Looper.loop();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			// A null or empty reply is dropped without a toast or broadcast.
			if (msg.obj == null || msg.obj.toString().equals("")) {
				return;
			}
			String strJson = msg.obj.toString();
			try {
				JSONObject json = new JSONObject(strJson);
				Log.e("","----Json=-----"+msg.obj.toString());
				//服务器响应
				int ret = json.getInt("ret");
				if (ret == 1) {					
					//保存同步的数据
					SharedPreferences sp = context.getSharedPreferences(CommonRecord.RecordJsonDB,
							Context.MODE_PRIVATE);				
					SharedPreferences.Editor ed = sp.edit();
					// The whole raw reply string is stored, not only its data part, and commit
					// finishes writing before the broadcast below is sent.
					ed.putString(CommonRecord.RecordStr, msg.obj.toString());				
					ed.commit();
					
					//发送广播
					Intent intent = new Intent();
			        intent.setAction(LEFTALLDATA);
			        context.sendBroadcast(intent);
					
			        //获取个人信息：用户名与密码
			    	SharedPreferences sps = context.getSharedPreferences("i_user",Context.MODE_PRIVATE);			
			    	String username=sps.getString("i_username", "");
			    	String password=sps.getString("i_password", "");
				} else {
					// Any ret other than 1 shows not_note and leaves the stored record unchanged.
					Toast.makeText(context, R.string.not_note,
							Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};


}
