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
	private Intent intent;

	private static final String Tag = "SQLBroadcastReceiver";
	
	public static BluetoothLeService mBluetoothLeService = null;

	
	private Context context;

	@SuppressLint("HandlerLeak")
	private Handler ChangeHandler = new Handler() {
		@Override
		@SuppressLint("HandlerLeak") public void handleMessage(android.os.Message msg) {
			String indata = msg.obj.toString().trim();
		
			switch (msg.arg1) {
			/**
			 * Start/stop movement command sent to the device
			 * */
			case 111:
				Log.e("data", "----\u624b\u673a\u5411BLE\u53d1\u9001\u5f00\u59cb/\u505c\u6b62\u8fd0\u52a8\u6307\u4ee4\uff1a"
								+ indata);

				break;
			
			/**
			 * Movement data reception feedback
			 * */
			case 113:
				Log.e("data", "----\u6536\u5230\u8fd0\u52a8\u6570\u636e\u63a5\u6536\u53cd\u9988\uff1a"
						+ indata);
				break;
				
				/**
				 * User information sent to the device
				 * */
			case 114:
				Log.e("data", "----\u6536\u5230\u53d1\u9001\u7528\u6237\u7684\u57fa\u672c\u4fe1\u606f\uff1a"
						+ indata);
				break;
				

			/**
			 * Movement data transfer: store it, refresh the main view and upload
			 * */
			case 115:
				MovementDataBase data = new MovementDataBase(context);
			    boolean insertStart = data.addCompleteData(indata, CompleteHandler);
			    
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
				Log.e("data", "----\u6536\u5230\u7535\u91cf\u6570\u636e\u4f20\u9001\uff1a" + indata);
				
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
						"----\u6536\u5230\u5bf9\u65f6\uff1a"
								+ indata);
				break;

			case 210:
				Log.e("", "==\u6536\u5230\u8bed\u97f3\u6570\u636e\u4f20\u9001\uff1a" + indata);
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
				
				byte[] b = {CommonM.intbyteArray(0), CommonM.intbyteArray(msg.arg1)};
				boolean status = new BLEListening(mBluetoothLeService).ChangeStepGauge("00001892-0000-1000-8000-00805f9b34fb",
						"00002a95-0000-1000-8000-00805f9b34fb", b);
				
				if (status) {
					Log.e("", "Get a piece of data, carries on the back");
				}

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
		mBluetoothLeService = MainActivity.mBluetoothLeService;
		final String action = intent.getAction();

		if ("com.qiwo.bhald.action.ACTION_DATA_AVAILABLE".equals(action)) {
			Message mess = new Message();
			mess.obj = intent.getStringExtra("com.qiwo.bhald.action.EXTRA_DATA");
			mess.arg1 = intent.getIntExtra("com.qiwo.bhald.action.EXTRA_UUID", 0);
			ChangeHandler.sendMessage(mess);
		}
	}

}
