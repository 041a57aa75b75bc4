/*
 * Requests an SMS for a user on a worker thread. The constructor builds {username, is_regist} from
 * the name and code. run hands that body to CommonMethods.SendSMS and posts the returned value to
 * the caller's handler in obj.
 */
package com.zendera.powerbeats.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSMS  implements Runnable{

	private static final String Tag = "Tag";
	private Handler handler;
	private String strJson;
	public SendSMS(String name,Handler handler,String code) {
		Log.e("Tag", "Tag");
		this.handler = handler;
        JSONObject json = new JSONObject();
        try {
			json.put("username",name);
			// is_regist goes out as the given string, not as a number.
			json.put("is_regist", code);
	        strJson = json.toString();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        Log.e("", "-https://api.service.example/sms/send");
		Log.e("", "------"+strJson);
	}
	@Override
	public void run() {
		Looper.prepare();
		Message mes = new Message();
		mes.obj =CommonMethods.SendSMS(strJson);
		handler.sendMessage(mes);
		Looper.loop();
	}

}
