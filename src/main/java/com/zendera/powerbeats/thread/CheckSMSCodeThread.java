/*
 * Sends a phone-code request with username, password, its repeat and the code, then passes the raw
 * reply to the caller's Handler as Message.obj. In run(), tag picks the URL: 0 registers through
 * register_with_sms, and any other value resets through reset_pwd.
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

//通过手机注册的进程
public class CheckSMSCodeThread implements Runnable {

	private static final String Tag = "CheckSMSCodeThread";
	// 声明handler对象
	private Handler handler;
	private String strJson;
	private int tag;
	
	
	public CheckSMSCodeThread(String name,Handler handler,int code,String strpassword,int tag){
		Log.e("Tag", "CheckSMSCodeThread");
		this.handler = handler;
		this.tag = tag;
		JSONObject json = new JSONObject();
		try {
			json.put("username", name);
			json.put("password", strpassword);
			json.put("rep_password", strpassword);
			json.put("code", code);
			} catch (JSONException e1) {
			e1.printStackTrace();
			}
		strJson = json.toString();
	
	}

	public void run() {
	Looper.prepare();
	//执行注册或重置操作
	Message mes = new Message();
	// Here tag 0 means register, the reverse of CheckEmailRegister, where 0 means reset.
	if(tag==0){	
		mes.obj=HttpUtil.SendRequest(CommonURL.register_with_sms,strJson);
	}else
	{
		mes.obj=HttpUtil.SendRequest(CommonURL.reset_pwd,strJson);
	}
	
	handler.sendMessage(mes);
	Looper.loop();
	}

}
