/*
 * Logs the stored user out on a worker thread. The constructor reads uid and token from the
 * "i_user" preferences into a JSON body. run posts that body to the logout URL and sends the
 * response as a message to this object's own handler, which shows the server's "msg" in a toast
 * when "ret" is not 1.
 */
package com.zendera.powerbeats.thread;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zendera.powerbeats.Common.CommonURL;
import com.zendera.powerbeats.util.HttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutThread  implements Runnable{
	private String strJson;
	private Context context;
	public LogoutThread(Context context) {
		this.context = context;
		SharedPreferences sp = context
				.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		// When the preferences lack these keys, uid and token are empty strings and the request
		// still goes out with them.
		String uid = sp.getString("i_uid", "");
		String toten = sp.getString("token", "");
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("uid", uid);
			jsonObject.put("token", toten);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		strJson = jsonObject.toString();
	}
	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.obj = HttpUtil.SendRequest(CommonURL.logout, strJson);	
		handler.sendMessage(mess);
		Looper.loop();
	}

	/**
	 * This field initializer runs during construction, so the Handler binds to the Looper of the
	 * thread that built the object, and handleMessage runs there rather than on the thread that
	 * runs run().
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				String json = msg.obj.toString();
				if (!json.equals("")) {
					try {
						JSONObject retJson = new JSONObject(json);
						// A "ret" of 1 counts as success and shows nothing. A missing or
						// non-numeric "ret" throws, lands in the catch, and also shows nothing.
						if (retJson.getInt("ret") != 1) {
							if (json.contains("msg")) {
								Toast.makeText(context,
										retJson.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
	};
}
