/*
 * Fetches second-level radio data for a first-level id on a worker thread. The result goes to the
 * caller's handler with arg1 set to RADIOSECONDTHREADCODE, so the receiver can tell it apart from
 * other replies.
 */
package com.zendera.powerbeats.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.CommonMethods;

public class RadioSecondThread implements Runnable{

	private static final String Tag = "RadioSecondThread";
	private Handler handler;
	private String firstId;
	public static final int RADIOSECONDTHREADCODE = 141023;
	public RadioSecondThread(String firstId,Handler handler,Context context ){
		Log.v("Tag", "RadioSecondThread");
		this.handler = handler;
		this.firstId = firstId;
	}
	
	@Override
	public void run() {
		Looper.prepare();
		Message mess = new Message();
		mess.arg1 = RADIOSECONDTHREADCODE;
		// The fetch runs synchronously here, so the message is sent only after
		// CommonMethods.getRadioSecondData returns.
		mess.obj = CommonMethods.getRadioSecondData(firstId);
		handler.sendMessage(mess);
		// 已排队的消息处理完就结束循环, 线程随之退出
		Looper.myLooper().quitSafely();
		Looper.loop();
	}

}
