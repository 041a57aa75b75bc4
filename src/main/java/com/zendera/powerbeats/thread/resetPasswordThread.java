/*
 * Resets a password using a phone number and a verification code: the constructor builds the JSON
 * body, and run sends it through CommonMethods.resetSMS and passes the raw reply as msg.obj to the
 * caller's handler.
 */
package com.zendera.powerbeats.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class resetPasswordThread implements Runnable {
	
	private static final String Tag = "resetSMS";
	private Handler handler;
	private String strJson;
	
	public resetPasswordThread(String phone,Handler handler,int code,String passwd){
		Log.e("Tag", "resetSMS");
		this.handler = handler;
		
		JSONObject json = new JSONObject();
		try {
			json.put("username", phone);
			json.put("code", code);
			json.put("password", passwd);
			// The same value fills both password and rep_password, so the confirmation always
			// matches.
			json.put("rep_password", passwd);
			strJson = json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Looper.prepare();
		Message mes = new Message();
		mes.obj = CommonMethods.resetSMS(strJson);
		Log.e("", "mes:"+mes.obj);
		handler.sendMessage(mes);
		Looper.loop();
	}

}
