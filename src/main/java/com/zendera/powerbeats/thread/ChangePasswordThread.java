/*
 * Sends a password change request off the UI thread and passes the raw server reply to the
 * caller's Handler as Message.obj. The constructor packs uid, token, old password, new password
 * and its repeat into a JSON string, and run() posts that string to CommonURL.update_pwd through
 * HttpUtil.SendRequest.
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

//改变密码进程管理
public class ChangePasswordThread implements Runnable {

	private static final String Tag = "resetSMS";
	// 声明handler对象
	private Handler handler;
	private String strJson;
	
	public ChangePasswordThread(Handler handler, String uid,String token,String oldpwd,String newpwd,String confirmPWD){
		Log.e("Tag", "resetSMS");
		this.handler = handler;
		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
			json.put("token", token);
			json.put("old_password", oldpwd);
			json.put("new_password", newpwd);
			json.put("rep_password", confirmPWD);
			// If any put throws, strJson is never set and run() passes null as the request body.
			strJson = json.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	
	}

	public void run() {
	Looper.prepare();
	//执行更新密码操作
	Message mes = new Message();
	mes.obj=HttpUtil.SendRequest(CommonURL.update_pwd,strJson);
	Log.e("", "mes:" + mes.obj);
	handler.sendMessage(mes);
	Looper.loop();
	}

}
