/*
 * Runs CommonMethods.Login on a worker thread and sends its result to LoginHandler as Message.obj.
 * arg1 is set to LOGINSTATE so the handler can tell a login reply from its other messages.
 */
package com.zendera.powerbeats.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonMethods;

public class LoginThread implements Runnable {
	// 设置发送的登录状态回执码
	public static final int LOGINSTATE = 100993006;

	private static final String Tag = "LoginThread";
	// 设置用户名
	private String username = "";
	// 设置密码
	private String password = "";
	// 声明handler对象
	private Handler LoginHandler;

	// 初始化对象
	public LoginThread(String username, String password, Handler LoginHandler) {
		Log.v("Tag", "LoginThread");
		this.username = username;
		this.password = password;
		this.LoginHandler = LoginHandler;
	}

	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.obj = CommonMethods.Login(username, password);
		mess.arg1 = LoginThread.LOGINSTATE;
		LoginHandler.sendMessage(mess);
		Looper.loop();
	}

}
