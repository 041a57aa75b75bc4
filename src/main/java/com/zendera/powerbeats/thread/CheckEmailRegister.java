/*
 * Sends an email-code request that either resets a password or registers an account, chosen by
 * tag, and passes the raw reply to the caller's Handler as Message.obj. The constructor builds the
 * JSON body once, and run() only picks the URL and posts it.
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

//通过邮箱注册的线程
public class CheckEmailRegister implements Runnable {

	private static final String Tag = "CheckEmailRegister";
	// 声明handler对象
	private Handler handler;
	private String strJson;
	private int tag;
	
	public CheckEmailRegister(String name,Handler handler,int code,String strpassword,int tag){
		Log.e("Tag", "CheckEmailRegister");
		this.handler = handler;
		this.tag = tag;
		JSONObject json = new JSONObject();
		try {
			json.put("username", name);
			json.put("password", strpassword);
			// Tag 0 is the reset case: only it adds rep_password, and run() sends it to
			// Reset_pwd_by_email, while any other tag registers; op_type carries the same tag to
			// the server.
			if(tag==0){
				json.put("rep_password", strpassword);
			}			
			json.put("code", code);
			json.put("op_type", tag);
			} catch (JSONException e1) {
			e1.printStackTrace();
			}
		strJson = json.toString();
		Log.e("", tag+"-"+"https://api.service.example/users/regist_by_email");
	
	}

	public void run() {
	Looper.prepare();//执行发送或重置密码
	Message mes = new Message();
	if(tag==0){				
		mes.obj=HttpUtil.SendRequest(CommonURL.Reset_pwd_by_email,strJson);		
	}else{
		mes.obj=HttpUtil.SendRequest(CommonURL.Regist_by_email,strJson);			
	}	
	handler.sendMessage(mes);
	Looper.loop();
	}

}
