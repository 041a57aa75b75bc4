/*
 * Logs in again with the stored credentials on a background thread and saves the new token and
 * expiration in the "i_user" preferences. A class-locked running flag lets only one relogin run at
 * a time; calls made meanwhile return at once.
 */
package com.zendera.powerbeats.lyuck.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendera.powerbeats.Common.CommonMethods;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 令牌失效时用保存的用户名密码重新登录，保存新的token
 */
public class GetToken {

	private static boolean running = false;

	/**
	 * 在后台线程重新登录(可在主线程调用)
	 */
	public static void getToken(Context context) {
		final SharedPreferences sp = context.getApplicationContext()
				.getSharedPreferences("i_user", Context.MODE_PRIVATE);
		final String username = sp.getString("i_username", "");
		final String password = sp.getString("i_password", "");
		// Without both saved credentials nothing happens, and the flag is left untouched.
		if (username.equals("") || password.equals("")) {
			return;
		}
		synchronized (GetToken.class) {
			if (running) {
				return;
			}
			running = true;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String result = CommonMethods.Login(username, password);
					// An empty login reply ends the attempt; the finally block still clears the
					// flag, so a later call can retry.
					if (result.equals("")) {
						return;
					}
					JSONObject json = new JSONObject(result);
					if (json.getInt("ret") == 1) {
						JSONObject data = json.getJSONObject("data");
						JSONObject session = data.getJSONObject("global_sesison");
						SharedPreferences.Editor e = sp.edit();
						e.putString("token", session.getString("token"));
						e.putString("i_expiration", session.getString("expiration"));
						// commit writes synchronously, which is acceptable here because this runs
						// off the main thread.
						e.commit();
						LyuckDebug.showLog("token refreshed");
					} else {
						LyuckDebug.showLog("relogin failed: " + json.optString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					synchronized (GetToken.class) {
						running = false;
					}
				}
			}
		}).start();
	}
}
