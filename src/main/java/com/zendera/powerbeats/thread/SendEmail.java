/*
 * Sends an email request for a user on a worker thread. The constructor packs the name and
 * operation code into a {username, op_type} body. run posts that body to CommonURL.Send_email and
 * passes the response to the caller's handler in obj.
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

public class SendEmail implements Runnable{

	private static final String Tag = "SendEmial";
	private Handler handler;
	private String strJson;

	public SendEmail(String name,Handler handler,String code) {
		Log.e("Tag", "SendEmial");
		this.handler = handler;
        JSONObject json = new JSONObject();
        try {
			json.put("username",name);
			json.put("op_type", code);
	        strJson = json.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        Log.e("", "-https://api.service.example/users/send_email");
		Log.e("", "------"+strJson);
	}

	@Override
	public void run() {
		Looper.prepare();
		Message mes = new Message();
		// what and arg1 stay 0, so nothing in the message fields marks which request this reply
		// belongs to.
		mes.obj =HttpUtil.SendRequest(CommonURL.Send_email, strJson);
		handler.sendMessage(mes);
		Looper.loop();
	}
}
