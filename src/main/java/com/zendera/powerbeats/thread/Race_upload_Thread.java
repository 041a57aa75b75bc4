/*
 * Uploads one race result. The constructor gathers the user's uid, token and nickname from
 * preferences, the opponent's id and name, the caller's data object, the race type, and a total
 * time summed over the app-wide match list into one JSON body. run posts that body to the
 * race-upload URL and hands the response string to the caller's handler under the given what code.
 */
package com.zendera.powerbeats.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Race_upload_Thread implements Runnable {

	private final String TAG = "Race_upload_Thread";
	private String request_url;
	private String json_parameter;
	private Handler mhandler;
	private int type;
	private String u_id;
	private String nickname;

	public Race_upload_Thread(Context mContext, Handler handler,
			int what_type, int race_type, JSONObject data, String u_id,
			String nickname) {
		Log.i(TAG, TAG);
		mhandler = handler;
		type = what_type;
		this.u_id = u_id;
		this.nickname = nickname;
		// Sums getB_time() over PowerbeatsApplication.matchdatalist, so entries of 30, 45 and 25
		// give 100. A null or empty list leaves the total at 0.
		int pk_total_time = 0;
		if (PowerbeatsApplication.matchdatalist != null
				&& PowerbeatsApplication.matchdatalist.size() > 0) {
			for (int i = 0, size = PowerbeatsApplication.matchdatalist.size(); i < size; i++) {
				pk_total_time = pk_total_time
						+ (PowerbeatsApplication.matchdatalist.get(i))
								.getB_time();
			}
		}
		SharedPreferences sp = mContext.getSharedPreferences("i_user",
				Context.MODE_PRIVATE);
		String uid = sp.getString("i_uid", "");
		String token = sp.getString("token", "");
		String name = sp.getString("i_nickname", "");
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
			json.put("token", token);
			json.put("pk_uid", u_id);
			json.put("pk_Name", nickname);
			json.put("Name", name);
			// The data object is nested as a JSON object, not as a quoted string.
			json.put("data", data);
			json.put("total_time", pk_total_time);
			json.put("race_type", race_type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		json_parameter = json.toString();
		request_url = CommonURL.race_upload;
	}

	@Override
	public void run() {
		String strResponse = HttpUtil.SendRequest(request_url, json_parameter);

		Looper.prepare();
		Message mess = new Message();
		mess.what = type;
		mess.obj = strResponse;
		mhandler.sendMessage(mess);
		Looper.loop();
	}

}
