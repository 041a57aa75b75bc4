/*
 * Fetches the user's race history off the UI thread. The constructor builds a {uid, token} body
 * from the "i_user" preferences. run posts it to the history URL and forwards the raw response
 * string to the caller's handler, tagged with the given what code.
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

public class Race_get_history_Thread implements Runnable {

	private final String TAG = "Race_get_history_Thread";
	private String request_url;
	private String json_parameter;
	private Handler mhandler;
	private int type;

	public Race_get_history_Thread(Context mContext, Handler handler,
			int what_type) {
		Log.i(TAG, TAG);
		mhandler = handler;
		type = what_type;

		SharedPreferences sp = mContext.getSharedPreferences("i_user",
				Context.MODE_PRIVATE);
		String uid = sp.getString("i_uid", "");
		String token = sp.getString("token", "");
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
			json.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json_parameter = json.toString();
		request_url = CommonURL.get_history;
	}

	public Race_get_history_Thread(Context mContext, Handler handler) {
		// Callers that pass no code get a message what of 1000.
		this(mContext, handler, 1000);
	}

	@Override
	public void run() {
		// The request finishes before Looper.prepare, so the handler receives the message only
		// after the network call has returned.
		String strResponse = HttpUtil.SendRequest(request_url, json_parameter);

		Looper.prepare();
		Message mess = new Message();
		mess.what = type;
		mess.obj = strResponse;
		mhandler.sendMessage(mess);
		Looper.loop();
	}

}
