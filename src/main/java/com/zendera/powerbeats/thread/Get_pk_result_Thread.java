/*
 * Fetches a PK result from CommonURL.get_result for a given opponent uid and race type. The raw
 * reply goes to the caller's Handler with what set to what_type. No token is sent with this
 * request.
 */
package com.zendera.powerbeats.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Get_pk_result_Thread implements Runnable{
	private final String TAG = "Get_pk_result_Thread";
	private Handler mhandler = null;
	private String json_parameter ;//上传给服务器的值
	private String request_url;
	private int type = 0;
	public Get_pk_result_Thread(Context mContext,Handler handler, int what_type, int race_type,String pk_uid) {
		
		Log.i(TAG,"Get_pk_result_Thread");
		mhandler = handler;
		type = what_type;
		//上传的Json数据
		JSONObject json = new JSONObject();
		try {
			// Here uid is the pk_uid argument, not the signed-in user's saved id.
			json.put("uid", pk_uid);
			json.put("race_type", race_type);
			Log.e("", "上传参数===" + json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json_parameter = json.toString();
		request_url = CommonURL.get_result;
	}
	

	@Override
	public void run() {
		
		//返回服务器数据，并将其交回给想要返回的对象
		String strResponse = HttpUtil.SendRequest(
				request_url, json_parameter);
	   
		
		Log.e("", "------上传参数==110=");
       
		Looper.prepare();
		// 获取消息实例
			Message mess = new Message();
			// what echoes what_type so the caller's Handler can tell this reply apart from others.
			mess.what = type;
			mess.obj = strResponse;
			
			mhandler.sendMessage(mess);
			Looper.loop();

		
	}

}
