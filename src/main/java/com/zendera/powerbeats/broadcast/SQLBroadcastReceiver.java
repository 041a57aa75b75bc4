/*
 * Receives data-available broadcasts from the device link and routes each payload by its numeric
 * code. onReceive saves the context, copies MainActivity's Bluetooth service into a static field
 * and posts a Message carrying the payload string and code to ChangeHandler. ChangeHandler logs
 * some codes, rebroadcasts battery and device data, hands voice data to VoiceService, and passes
 * movement data to MovementDataBase together with CompleteHandler. CompleteHandler answers each
 * message from that storage step by writing a two-byte value to the device through BLEListening.
 */
package com.zendera.powerbeats.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.Common.BLEListening;
import com.zendera.powerbeats.Common.CommonM;
import com.zendera.powerbeats.app.MainActivity;
import com.zendera.powerbeats.application.PowerbeatsApplication;
import com.zendera.powerbeats.lyuck.service.VoiceService;
import com.zendera.powerbeats.server.BluetoothLeService;
import com.zendera.powerbeats.thread.UploadDBThread;
import com.zendera.powerbeats.util.MovementDataBase;

public class SQLBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Reused by the 110, 112 and 210 branches; each overwrites it before use, so it only holds the
	 * last intent built there.
	 */
	private Intent intent;

	private static final String Tag = "SQLBroadcastReceiver";
	
	/**
	 * Static, so shared by every receiver instance; it is refreshed from MainActivity on each
	 * onReceive, and CompleteHandler does nothing while it is null.
	 */
	public static BluetoothLeService mBluetoothLeService = null;

	
	/**
	 * Set in onReceive and read later by ChangeHandler, which runs after onReceive has already
	 * returned.
	 */
	private Context context;

	@SuppressLint("HandlerLeak")
	private Handler ChangeHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak") public void handleMessage(android.os.Message msg) {
			// Requires a payload: a broadcast without EXTRA_DATA leaves obj null, and toString
			// then throws.
			String indata = msg.obj.toString().trim();
		
			// arg1 is the EXTRA_UUID code; a broadcast without that extra arrives as 0 and falls
			// to default.
			switch (msg.arg1) {
			/**
			 * Start/stop movement command sent to the device
			 * */
			case 111:
				Log.e("data", "----手机向BLE发送开始/停止运动指令："
								+ indata);

				break;
			
			/**
			 * Movement data reception feedback
			 * */
			case 113:
				Log.e("data", "----收到运动数据接收反馈："
						+ indata);
				break;
				
				/**
				 * User information sent to the device
				 * */
			case 114:
				Log.e("data", "----收到发送用户的基本信息："
						+ indata);
				break;
				

			/**
			 * Movement data transfer: store it, refresh the main view and upload
			 * */
			case 115:
				MovementDataBase data = new MovementDataBase(context);
			    // CompleteHandler is handed over here, which is how each stored piece gets
			    // acknowledged back to the device.
			    boolean insertStart = data.addCompleteData(indata, CompleteHandler);
			    
			    // Only a true result refreshes the main view and starts an upload on a new thread.
			    if (insertStart) {
			    	Intent intent=new Intent();
					intent.setAction("com.qiwo.bhald.action.UPDATE_MAINVIEW");
					context.sendBroadcast(intent);
					
					new Thread(new UploadDBThread(context)).start();
			    }
				break;
				
				
				/**
				 * Battery data information of the portable device
				 * */
			case 110:
				intent = new Intent("com.qiwo.bhald.action.ACTION_DATA_INITIATIVE");
				Log.e("data", "----收到电量数据传送：" + indata);
				
					// Kept in PowerbeatsApplication so later readers see the last battery payload
					// without waiting for a broadcast.
					PowerbeatsApplication.batteryInfo = indata;
				
				intent.putExtra("com.qiwo.bhald.action.EXTRA_DATA", indata);
				intent.putExtra("com.qiwo.bhald.action.EXTRA_UUID", 110);
				context.sendBroadcast(intent);
				
				break;
				
				
				/**
				 * Forwards the device data as a broadcast
				 * */
			case 112:
				intent = new Intent("com.qiwo.bhald.action.ACTION_DATA_INITIATIVE");
				intent.putExtra("com.qiwo.bhald.action.EXTRA_DATA", indata);
				intent.putExtra("com.qiwo.bhald.action.EXTRA_UUID", 112);
				context.sendBroadcast(intent);

				break;
				
				
				/**
				 * 
				 * Time sync reply
				 * */
			case 116:
				Log.e("data",
						"----收到对时："
								+ indata);
				break;

			case 210:
				Log.e("", "==收到语音数据传送：" + indata);
				intent = new Intent(context, VoiceService.class);
				intent.putExtra("com.qiwo.bhald.action.EXTRA_DATA", indata);
				intent.putExtra("com.qiwo.bhald.action.EXTRA_UUID", 210);
				context.startService(intent);
				break;


			default:
				break;
			}
		};
	};

	@SuppressLint("HandlerLeak") private Handler CompleteHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (mBluetoothLeService != null) {
				String strdata = msg.obj.toString();
				
				// Two bytes: a leading 0, then the message's arg1, each passed through
				// CommonM.intbyteArray.
				byte[] b = {CommonM.intbyteArray(0), CommonM.intbyteArray(msg.arg1)};
				boolean status = new BLEListening(mBluetoothLeService).ChangeStepGauge("00001892-0000-1000-8000-00805f9b34fb",
						"00002a95-0000-1000-8000-00805f9b34fb", b);
				
				if (status) {
					Log.e("", "Get a piece of data, carries on the back");
				}

				// The marker strings only pick a log line; the write above happens for every
				// message whatever obj holds.
				if (strdata.equals("FFFF")) {
					Log.e("", "The first piece of data");
				} else if (strdata.equals("EEEE")) {
					Log.e("", "The second piece of data");
				} else if (strdata.equals("DDDD")) {
					Log.e("", "The third piece of data");
				} else if (strdata.equals("CCCC")) {
					Log.e("", "The fourth piece of data");
				}
			}
		};
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.v("Tag", "SQLBroadcastReceiver");
		this.context = context;
		// Refreshed on each broadcast so CompleteHandler writes through the service MainActivity
		// currently holds.
		mBluetoothLeService = MainActivity.mBluetoothLeService;
		final String action = intent.getAction();

		if ("com.qiwo.bhald.action.ACTION_DATA_AVAILABLE".equals(action)) {
			Message mess = new Message();
			mess.obj = intent.getStringExtra("com.qiwo.bhald.action.EXTRA_DATA");
			mess.arg1 = intent.getIntExtra("com.qiwo.bhald.action.EXTRA_UUID", 0);
			// Posting instead of handling inline lets onReceive return at once; the handler runs
			// on the looper of the thread that created the receiver.
			ChangeHandler.sendMessage(mess);
		}
	}

}
