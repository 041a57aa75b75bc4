/*
 * Turns broadcast actions into Messages for the Handler passed to the constructor. Each recognised
 * action sets a numeric code in arg1, and some also put a string payload in obj; what each code
 * means is decided by the Handler.
 */
package com.zendera.powerbeats.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zendera.powerbeats.app.MovementRunActivtiy;
import com.zendera.powerbeats.thread.GetRecordThread;

public class ConnectReceiver extends  BroadcastReceiver {
	
	private Handler handler;

	public ConnectReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String StrAction = intent.getAction();
		String Strshuoming = "收到广播";
		// A new Message per broadcast; arg1 starts at 0, so an action matching no branch is still
		// sent with arg1 0 and no obj.
		Message ness = new Message();
		
		if (StrAction.equals("com.qiwo.bhald.action.connect")) {
			Log.e("White",Strshuoming+"(1)："+StrAction);
			ness.arg1 = 60;
		}else if (StrAction.equals("com.qiwo.bhald.action.disconnect")) {
			Log.e("White",Strshuoming+"(2)："+StrAction);
			ness.arg1 = 61;
		}else if (StrAction.equals("com.qiwo.bhald.action.connecting")) {
			Log.e("White",Strshuoming+"(3)："+StrAction);
			ness.arg1 = 62;
		}else if (StrAction.equals("com.qiwo.bhald.action.disconnecting")) {
			Log.e("White",Strshuoming+"(4)："+StrAction);
			ness.arg1 = 63;
		}else if ("com.qiwo.bhald.action.ACTION_GATT_SERVICES_DISCOVERED".equals(StrAction)) {
			Log.e("White",Strshuoming+"(5)："+StrAction);
			ness.arg1 = 64;
		}else if ("com.qiwo.bhald.action.UPDATE_MAINVIEW".equals(StrAction)) {
			Log.e("White",Strshuoming+"(6)："+StrAction);
			ness.arg1 = 65;
		}else if("com.qiwo.bhald.action.ACTION_DATA_INITIATIVE".equals(StrAction)){ 
	        // Here arg1 carries the UUID extra itself (default 0) and obj the data string, so the
	        // Handler sees the raw code, e.g. 0x6E, rather than a fixed action code.
	        ness.arg1 = intent.getIntExtra("com.qiwo.bhald.action.EXTRA_UUID", 0);                       
	        ness.obj = intent.getStringExtra("com.qiwo.bhald.action.EXTRA_DATA");
	        if (ness.arg1 == 0x6E) {
	        	Log.e("White",Strshuoming+"电池电量："+ness.obj);
				
			}else if (ness.arg1 == 0xd2) {
				Log.e("White","收到语音数据："+ness.obj);
				
			}else if (ness.arg1 == 0x70) {
				Log.e("White","收到被动运动数据："+ness.obj);
				
			}else{
				// Codes other than 0x6E, 0xd2 and 0x70 are dropped without sending any Message.
				return;
			}

		}else if ("com.qiwo.powerbeats.leftdata".equals(StrAction)) {
			Log.e("White", "更新侧边栏总数居"+StrAction);
			ness.arg1 = GetRecordThread.LEFTALLDATACODE;
			
		}else if ("BLEScanlistActivity".equals(StrAction)) {
			Log.e("White", "收到蓝牙列表返回数据"+StrAction);
			ness.arg1 = 150112;
			// obj holds the Scanaddress extra, null if the intent lacks it.
			ness.obj=intent.getStringExtra("Scanaddress");
			
		}else if ("MovementRunActivtiy".equals(StrAction)) {
			Log.e("White", "收到运动数据返回，刷新最新记录数据"+StrAction);
			ness.arg1 = MovementRunActivtiy.Tag_Code;
			
		}
		// sendMessage queues the Message for the Handler's looper thread instead of handling it
		// here.
		handler.sendMessage(ness);
	}	

}
