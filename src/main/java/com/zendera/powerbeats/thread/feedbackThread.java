/*
 * Sends feedback text through CommonMethods.feedbackThread on a worker thread and passes the raw
 * reply as msg.obj to the caller's handler. The body, built once in the constructor, carries the
 * saved uid, token and nickname along with the content; missing preference values become empty
 * strings.
 */
package com.zendera.powerbeats.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class feedbackThread implements Runnable {
	
	private static final String Tag = "feedbackThread";
	private Handler handler;
	private String strJson;
	
	public feedbackThread(String content,Handler handler,Context context){
		Log.e("Tag", "feedbackThread");
		this.handler = handler;
		
		SharedPreferences sp = context.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		String UID = sp.getString("i_uid", "");
		String TOKEN = sp.getString("token", "");
		String NAME = sp.getString("i_nickname", "");
		
		JSONObject json = new JSONObject();
		try {
			json.put("uid", UID);
			json.put("token", TOKEN);
			json.put("content", content);
			json.put("username", NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		strJson = json.toString();
		
		Log.e("", "send =="+content);
	}
	
	
	
	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.obj= CommonMethods.feedbackThread(strJson);
		// The message is handled on the Looper the caller's handler belongs to, not on this
		// worker.
		handler.sendMessage(mess);
		Looper.loop();
	}

}
