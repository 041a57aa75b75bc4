package com.zendera.powerbeats.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonMethods;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * run picks the request by type. REQUESTSMS sends the JSON built by the first constructor.
 * REGISTRATION sends username, password and phone_code. Any other type posts a message whose obj
 * is null.
 */
public class RegisterThread implements Runnable {
	private Handler handler; //Handler对象
	public static final int REQUESTSMS = 1001;//表示是获得短信
	public static final int REGISTRATION = 1002;//表示是注册
	private int type;//请求类型
	private static final String Tag = "RegisterThread";
	private String mobile_number;//手机号码
	private String password;//密码
	private String username;//用户名
	private String code;//验证码
	private String STRJSON = "";//Json字符串
	private int phone_code;//电话国籍
 	/**请求短信构造函数
	 * @param mobile_number 电话号码
	 * @param handler Handler对象
	 * @param type 请求类型
	 */
	public RegisterThread(String mobile_number,
			Handler handler,int type) {
		Log.v("Tag", "RegisterThread");
		this.mobile_number = mobile_number;
		this.handler = handler;
		this.type = type;
		JSONObject strJson = new JSONObject();
		try {
			
			strJson.put("username", mobile_number);
			// This constructor always sends is_regist as the number 1.
			strJson.put("is_regist",1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		STRJSON = strJson.toString();
	}
	/**注册构造函数
	 * @param username 用户名
	 * @param password 密码
	 * @param code 验证码
	 * @param mobile_number 电话号码
	 * @param handler Handler对象
	 * @param type 请求类型
	 * @param phone_code 电话国籍
	 */
	public RegisterThread(String username,String password, String code,String mobile_number,
			Handler handler, int type,int phone_code) {
		// STRJSON stays empty here, so this constructor only fits REGISTRATION. code and
		// mobile_number are stored but run does not send them.
		this.username = username;
		this.password = password;
		this.code = code;
		this.mobile_number = mobile_number;
		this.handler = handler;
		this.type = type;
		this.phone_code = phone_code;
		
	}
	@Override
	public void run() {

		Looper.prepare();
		Message mess = new Message();
		// arg1 echoes the request type so the handler can tell SMS replies from registration
		// replies.
		mess.arg1 = type;
		if(type == REQUESTSMS){
			mess.obj = CommonMethods.request_sms(STRJSON);
		}
		else if(type == REGISTRATION){
			mess.obj = CommonMethods.registration(username, password, phone_code);
		}
		handler.sendMessage(mess);
		// 已排队的消息处理完就结束循环, 线程随之退出
		Looper.myLooper().quitSafely();
		Looper.loop();
	}
}
