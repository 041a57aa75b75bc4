/*
 * Updates the user's gender on a worker thread. The constructor nests the gender inside a data
 * object next to uid and token. run posts the body to CommonURL.set_update and passes the response
 * to the caller's handler in obj.
 */
package com.zendera.powerbeats.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGenderThread implements Runnable {
	private Handler handler;
	private static final String Tag = "UpdateGenderThread";
	private String strJson;

	public UpdateGenderThread(Handler mhandler, String uid, String token,String gender) {
		Log.v("Tag", "UpdateGenderThread");
		this.handler = mhandler;
		try {
			JSONObject json = new JSONObject();
			json.put("gender", gender);
			JSONObject Strjson = new JSONObject();
			Strjson.put("uid", uid);
			Strjson.put("token", token);
			// A gender of "1" gives a body like {"uid":...,"token":...,"data":{"gender":"1"}},
			// with gender under data rather than at the top level.
			Strjson.put("data", json);
			strJson = Strjson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.obj = HttpUtil.SendRequest(CommonURL.set_update, strJson);
		handler.sendMessage(mess);
		Looper.loop();
	}

}
