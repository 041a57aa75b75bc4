/*
 * Asks CommonURL.get_rank for the ranking of a race type, sending uid and token from the i_user
 * preferences plus race_type. run() makes the HTTP call, then posts the raw reply to the caller's
 * Handler with what set to what_type, so one Handler can serve several request kinds.
 */
package com.zendera.powerbeats.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Get_Rank_Thread implements Runnable{
	private final String TAG = "Get_Rank_Thread";
	private Handler mhandler = null;
	private String json_parameter ;//上传给服务器的值
	private String request_url;
	private int type = 0;
	
	/**
	 * 新建获得排名的线程
	 * @param mContext  传入的（活动）上下件
	 * @param handler 更新页面的Handler
	 * @param what_type
	 * @param race_type
	 */
	public Get_Rank_Thread(Context mContext,Handler handler, int what_type, int race_type) {
		Log.i(TAG,"Get_Rank_Thread");
		this.mhandler = handler;
		this.type = what_type;
		//获取用户的ID，在PRE中保存的值
		SharedPreferences sp = mContext.getSharedPreferences("i_user",
				Context.MODE_PRIVATE);
		String uid = sp.getString("i_uid", "");
		String token = sp.getString("token","");
		
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
			json.put("token", token);
			json.put("race_type", race_type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json_parameter = json.toString();
		request_url = CommonURL.get_rank;
		Log.e("", "PK==url" + request_url);
	}
	
	
	@Override
	public void run() {
		// 获取服务器返回的数据，并返回给指定的活动
		String strResponse = HttpUtil.SendRequest(
				request_url, json_parameter);
		
	
		
		// The blocking request finishes before any Looper is prepared, and the reply goes to
		// mhandler's Looper, not to this thread's.
		Looper.prepare();
		// 获取消息实例
		Message mess = new Message();
		// what carries the caller's what_type unchanged so the receiving Handler can route the
		// reply.
		mess.what = type;
		mess.obj = strResponse;
		
		mhandler.sendMessage(mess);
		// 已排队的消息处理完就结束循环, 线程随之退出
		Looper.myLooper().quitSafely();
		Looper.loop();
	}

}
