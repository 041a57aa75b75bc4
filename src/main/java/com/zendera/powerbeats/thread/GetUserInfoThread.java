/*
 * Requests the user's profile from CommonURL.get with uid and token from the i_user preferences.
 * run() posts the request on a worker thread and sends the reply to userHandler, tagged with
 * GETUSERINFOCODE in arg1. userHandler is created with the object, so it runs on the constructing
 * thread. A ret of 1 reads the data object, and any other value shows the server's msg as a toast.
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

//获取个人信息的线程
public class GetUserInfoThread implements Runnable {
	// 声明活动上下文
	private Context context;
	// 声明线程命令常量
	public static final int GETUSERINFOCODE = 101112;
	// 声明上传数据的参数
	private String parameter;

	public GetUserInfoThread(Context context) {
		this.context = context;

		// 获取保存的UID值，往服务器传递这个值
		SharedPreferences sp = context.getSharedPreferences("i_user",
				Context.MODE_PRIVATE);
		String uid = sp.getString("i_uid", "");
		String token = sp.getString("token", "");

		JSONObject json = new JSONObject();
		try {
			json.put("uid", uid);
			json.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parameter = json.toString();
	}

	// 实例handler
	@SuppressLint("HandlerLeak")
	public Handler userHandler = new Handler() {
		// 处理服务器返回的个人信息
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// The arg1 tag is the only routing: any other arg1 reaches default and is ignored.
			switch (msg.arg1) {
			case GetUserInfoThread.GETUSERINFOCODE:
				String strJson = msg.obj.toString();
				if (strJson == null || strJson.equals("")) {
					return;
				}
				try {
					JSONObject json = new JSONObject(strJson);
					int ret = json.getInt("ret");
					if (ret == 1) {
						JSONObject data = json.getJSONObject("data");
					} else {
						// If the failure reply has no msg key, getString throws, and the catch
						// below only prints the stack trace.
						Toast.makeText(context, json.getString("msg"),
								Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.obj = HttpUtil.SendRequest(CommonURL.get,
				parameter);
		mess.arg1 = GetUserInfoThread.GETUSERINFOCODE;
		userHandler.sendMessage(mess);
		// 已排队的消息处理完就结束循环, 线程随之退出
		Looper.myLooper().quitSafely();
		Looper.loop();
	}
	
}
